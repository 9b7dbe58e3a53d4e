/*
 * Shows a list of strings as tappable rows in a dialog and reports the tapped string. The Builder
 * writes each setting straight into the one fragment it creates, and create returns that fragment;
 * show then adds it under its simple class name. onCreateView builds one padded TextView per item
 * in a vertical layout, colouring the row equal to mPosition apart from the rest. onStart applies
 * gravity, animation and outside-touch cancelling to the dialog's window.
 */
package com.aliyun.svideo.common.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that lists items as rows; a tap on a row reports its name and closes the dialog. Made
 * by its Builder.
 */
public class AlivcListSelectorDialogFragment extends DialogFragment {

    private FragmentManager mFragmentManager;
    private int mGravity;
    private boolean mCancelableOutside;
    private int mItemColor;
    private int mUnItemColor;
    /**
     * setNewData stores the caller's own list here, not a copy, and the list must not be null,
     * since onCreateView iterates it.
     */
    private List<String> mData = new ArrayList<>();
    private int mDialogAnimationRes;
    private OnListItemSelectedListener mOnListItemSelectedListener;
    /**
     * The row drawn in the item colour.
     */
    private String mPosition;

    public interface OnListItemSelectedListener {
        void onClick(String itemName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        // This is 16 dp in pixels, truncated by the cast: at density 1.5 it is 24 px, and at 2.0
        // it is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (final String item : mData) {
            TextView row = new TextView(getContext());
            row.setText(item);
            row.setPadding(padding, padding, padding, padding);
            // This is string equality, so with mPosition null no row is highlighted, and duplicate
            // items are all highlighted.
            row.setTextColor(item.equals(mPosition) ? mItemColor : mUnItemColor);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnListItemSelectedListener != null) {
                        mOnListItemSelectedListener.onClick(item);
                    }
                    // The dialog closes after the listener runs, whether or not a listener is set.
                    dismiss();
                }
            });
            rows.addView(row);
        }
        return rows;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Settings the Builder never set stay at their defaults of 0 and false.
        window.setGravity(mGravity);
        window.setWindowAnimations(mDialogAnimationRes);
        getDialog().setCanceledOnTouchOutside(mCancelableOutside);
    }

    public void show() {
        // The tag is the string the tests use to look up the shown dialog.
        show(mFragmentManager, AlivcListSelectorDialogFragment.class.getSimpleName());
    }

    /**
     * mPosition is read only in onCreateView, so it must be set before the view is built to take
     * effect.
     */
    public void setPosition(String position) {
        mPosition = position;
    }

    /**
     * The setters return the Builder for chaining. create gives the same instance each time, and
     * setter calls made after create still change the returned fragment.
     */
    public static class Builder {

        private final AlivcListSelectorDialogFragment mFragment = new AlivcListSelectorDialogFragment();

        public Builder(FragmentManager fragmentManager) {
            mFragment.mFragmentManager = fragmentManager;
        }

        public Builder setGravity(int gravity) {
            mFragment.mGravity = gravity;
            return this;
        }

        public Builder setCancelableOutside(boolean cancelableOutside) {
            mFragment.mCancelableOutside = cancelableOutside;
            return this;
        }

        public Builder setItemColor(int itemColor) {
            mFragment.mItemColor = itemColor;
            return this;
        }

        public Builder setUnItemColor(int unItemColor) {
            mFragment.mUnItemColor = unItemColor;
            return this;
        }

        public Builder setNewData(List<String> data) {
            mFragment.mData = data;
            return this;
        }

        public Builder setDialogAnimationRes(int dialogAnimationRes) {
            mFragment.mDialogAnimationRes = dialogAnimationRes;
            return this;
        }

        public Builder setOnListItemSelectedListener(OnListItemSelectedListener listener) {
            mFragment.mOnListItemSelectedListener = listener;
            return this;
        }

        public AlivcListSelectorDialogFragment create() {
            return mFragment;
        }
    }
}
