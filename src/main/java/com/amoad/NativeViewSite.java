/*
 * Binds one ad slot, fixed by its sid and tag, to the views that show it. createAdapter wraps a
 * caller's list Adapter in a NativeViewAdapter, while createView and renderAd fill a single
 * template view through NativeViewUtil.asyncLoadInfo. The last adapter and template view are held
 * only by weak references. renderAd also keeps its listeners, coder and analytics, so updateAd can
 * repeat the same load and clearAd can empty the view on the UI thread. updateAd reloads a
 * template only after renderAd or createView has run.
 */
package com.amoad;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;

/* package */ class NativeViewSite {

    private static final String TAG = NativeViewSite.class.getSimpleName();

    private final Context mContext;

    private final String mSid;

    private final String mTag;

    private WeakReference<View> mTemplateViewRef;

    private WeakReference<NativeViewAdapter> mNativeViewAdapterRef;

    private AMoAdNativeViewCoder mCoder;

    private Analytics mAnalytics;

    private AMoAdNativeFailureListener mFailureListener;

    private AMoAdNativeListener mNativeListener;

    /* package */ NativeViewSite(Context context, String sid, String tag) {
        mContext = context;
        mSid = sid;
        mTag = tag;
        Logger.d(TAG, "NativeViewAdapter was created successfully sid=" + sid + " tag=" + tag);
    }

    /* package */ BaseAdapter createAdapter(final Adapter adapter, final int setting, final AMoAdNativeListener listener, final AMoAdNativeViewCoder coder) {
        // A previous adapter from this site, if not yet collected, gets setEnable(false) before
        // the reference is replaced, so only the newest adapter created here escapes that call.
        if (mNativeViewAdapterRef != null) {
            final NativeViewAdapter targetAdapter = mNativeViewAdapterRef.get();
            if (targetAdapter != null) {
                targetAdapter.setEnable(false);
            }
        }

        setViewCoder(coder);

        // mCoder is passed instead of the coder argument, so a null argument becomes the default
        // coder chosen by setViewCoder.
        NativeViewAdapter nativeViewAdapter = new NativeViewAdapter(mContext, mSid, mTag, adapter, setting, listener, mCoder);

        // register adapter
        mNativeViewAdapterRef = new WeakReference<NativeViewAdapter>(nativeViewAdapter);

        return nativeViewAdapter;
    }

    /* package */ void setViewCoder(final AMoAdNativeViewCoder coder) {
        mCoder = (coder != null) ? coder : new AMoAdNativeViewCoder();
    }

    /* package */ View createView(final int setting, final AMoAdNativeFailureListener failureListener, final AMoAdNativeListener listener, final AMoAdNativeViewCoder coder) {
        View view = NativeViewUtil.inflate(mContext, setting);
        renderAd(view, failureListener, listener, coder, null);
        return view;
    }

    /* package */ void renderAd(final View view, final AMoAdNativeFailureListener failureListener, final AMoAdNativeListener listener, final AMoAdNativeViewCoder coder, final Analytics analytics) {

        mFailureListener = failureListener;
        mNativeListener = listener;
        mAnalytics = analytics;

        // prepare
        mTemplateViewRef = new WeakReference<View>(view);
        // The view is held weakly so this site does not keep a discarded view alive; updateAd and
        // clearAd reach it through this same reference.
        setViewCoder(coder);

        // asyncLoad
        NativeViewUtil.asyncLoadInfo(mContext, mSid, mTag, mTemplateViewRef, mFailureListener, mNativeListener, mCoder, mAnalytics);
    }

    /* package */ void updateAd() {
        // Adapter items are removed first; the template reload then reuses the listeners, coder
        // and analytics stored by the last renderAd call.
        if (mNativeViewAdapterRef != null) {
            final NativeViewAdapter adapter = mNativeViewAdapterRef.get();
            if (adapter != null) {
                adapter.removeItems();
            }
        }

        if (mTemplateViewRef != null) {
            NativeViewUtil.asyncLoadInfo(mContext, mSid, mTag, mTemplateViewRef, mFailureListener, mNativeListener, mCoder, mAnalytics);
        }
    }

    /* package */ void clearAd() {
        if (mTemplateViewRef != null) {
            final View view = mTemplateViewRef.get();
            if (view != null) {
                // The view is taken out of the weak reference here and captured in the Runnable,
                // so it stays reachable until clearView runs on the UI thread.
                AMoAdUtils.executeOnUiThread(mContext, new Runnable() {
                    @Override
                    public void run() {
                        NativeViewUtil.clearView(mContext, view);
                    }
                });
            }
        }
    }

}
