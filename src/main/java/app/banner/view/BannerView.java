package app.banner.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.core.concurrency.CompoundPauseSignal;
import app.core.concurrency.TaskSubmitter;
import app.timer.ExpirationTimer;

import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hosts a mediated banner. It is built in code with a placement id, or inflated from XML
 * attributes.
 */
public class BannerView extends FrameLayout {
    public BannerListener listener = null;
    public String onAdLoadedAttr = null;
    public String onErrorAttr = null;
    public String onClickAttr = null;

    public int placementId = -1;
    public AtomicBoolean destroyed = new AtomicBoolean(false);
    public AtomicBoolean requested = new AtomicBoolean(false);

    public ScheduledThreadPoolExecutor executor = ExecutorPool.getInstance();
    public TaskSubmitter taskSubmitter = TaskSubmitter.getInstance();
    public MediationRequest mediationRequest;

    public BannerWrapper wrapper;
    public InternalBannerOptions internalOptions;
    public BannerWrapper.OnSizeChangeListener sizeChangeListener;

    public AtomicBoolean expanded = new AtomicBoolean(false);
    public SettableFuture<Pair<DisplayResult, MediationRequest>> resultFuture = new SettableFuture<>();
    public PauseSignal expandedSignal;
    public PauseSignal visibilitySignal;
    public CompoundPauseSignal compoundSignal;
    public ExpirationTimer expirationTimer;
    public Activity activity;

    public BannerView(Activity activity, int placementId) {
        super(activity);
        this.activity = activity;
        this.placementId = placementId;
    }

    /**
     * The context must be an Activity or the cast throws. The id is read only when loadAdOnCreate
     * is "true" in any case. Locale.US keeps that match independent of device locale.
     * "99999999999" passes isDigitsOnly but overflows parseInt and leaves the id at -1.
     */
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = (Activity) context;
        onAdLoadedAttr = attrs.getAttributeValue(null, "onAdLoaded");
        onErrorAttr = attrs.getAttributeValue(null, "onError");
        onClickAttr = attrs.getAttributeValue(null, "onClick");

        String loadOnCreate = attrs.getAttributeValue(null, "loadAdOnCreate");
        if (loadOnCreate != null && loadOnCreate.toLowerCase(Locale.US).equals("true")) {
            String pid = attrs.getAttributeValue(null, "placementId");

            if (!TextUtils.isEmpty(pid) && TextUtils.isDigitsOnly(pid)) {
                try {
                    placementId = Integer.parseInt(pid);
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * visibilitySignal exists only for expanded banners; otherwise these hooks do nothing.
     */
    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        final PauseSignal signal = this.visibilitySignal;
        if (signal != null) {
            if (visibility == VISIBLE) {
                signal.c();
            } else {
                signal.b();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        final PauseSignal signal = this.visibilitySignal;
        if (signal != null) {
            signal.c();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final PauseSignal signal = this.visibilitySignal;
        if (signal != null) {
            signal.b();
        }
    }

    /**
     * Returns true if already destroyed. Otherwise it returns the wrapper's result, or false with
     * no wrapper. Listeners are cleared before the wrapper is destroyed so no size callback
     * reaches a dead view.
     */
    public boolean destroy() {
        boolean result = false;
        if (destroyed.compareAndSet(false, true)) {
            setOnSizeChangeListener(null);
            if (wrapper != null) {
                wrapper.setSizeChangeListener(null);
                result = wrapper.destroyBanner(true);
                wrapper = null;
            }

            if (mediationRequest != null) {
                // attachBanner checks o and skips any swap still in flight.
                mediationRequest.o = true;
            }

            if (compoundSignal != null) {
                // Unsubscribe the compound signal from each of its source signals
                for (PauseSignal signal : compoundSignal.signals) {
                    signal.d.remove(compoundSignal);
                }
            }

            if (expirationTimer != null) {
                expirationTimer.cancel();
                // A refresh result may still be pending. It is disposed of once resultFuture
                // settles.
                if (expanded.get()) {
                    resultFuture.addListener(new DestroyPendingResultTask(this), taskSubmitter);
                }
            }

            setVisibility(View.INVISIBLE);
            return result;
        }
        return true;
    }

    public void load(final int requestedPlacementId, final boolean isManualRequest) {
        // requested is set before any check, so even a call that fails on a missing id blocks
        // later calls.
        if (!requested.compareAndSet(false, true)) {
            // Load was already requested
            return;
        }

        // An id from the constructor or XML wins; the argument is only a fallback.
        if (placementId <= 0) {
            placementId = requestedPlacementId;
        }

        if (placementId <= 0) {
            Logger.error("BannerView - There was no proper placement id to request");
            taskSubmitter.submit(new BannerErrorTask(this, createBannerError("There was no proper placement id to request", RequestFailure.CONFIGURATION_ERROR)), true);
            return;
        }

        // Cleared so a view destroyed before its first load can still load.
        destroyed.set(false);

        final MediationManager mediationManager = MediationManager.getInstance();
        mediationRequest = new MediationRequest(Constants.AdType.BANNER, placementId);
        mediationRequest.l = executor;
        mediationRequest.a = 10000;

        if (internalOptions == null) {
            internalOptions = new InternalBannerOptions();
        }

        // Params must be FrameLayout.LayoutParams. Width and height pass through as-is, so
        // wrap_content gives -2.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.gravity = Gravity.CENTER;
            CreativeSize size = new CreativeSize.Builder().withWidth(layoutParams.width).withHeight(layoutParams.height).build();
            internalOptions.creativeSize = size;
        }

        mediationRequest.n = internalOptions;
        mediationManager.a(mediationRequest);

        // Runs on l. A null result counts as an UNKNOWN failure using the throwable's message.
        mediationRequest.b.c.addListener(new SettableFuture.b() {

            @Override
            public void a(Object value, Throwable throwable) {
                DisplayResult result = (DisplayResult) value;
                if (result != null) {
                    if (result.isSuccess()) {
                        handleResult(BannerView.this, result, mediationRequest, isManualRequest);
                    } else {
                        taskSubmitter.submit(new BannerErrorTask(BannerView.this, createBannerError(result.getErrorMessage(), result.getFetchFailure())), true);
                    }
                } else {
                    taskSubmitter.submit(new BannerErrorTask(BannerView.this, createBannerError(throwable.getMessage(), RequestFailure.UNKNOWN)), true);
                }
            }
        }, mediationRequest.l);
    }

    public static void handleResult(final BannerView view, final DisplayResult result, final MediationRequest request, boolean isManualRequest) {
        final BannerWrapper bannerWrapper = result.getBannerWrapper();

        // The view was destroyed while the request ran, so the new banner is discarded instead of
        // shown.
        if (view.destroyed.get() && bannerWrapper != null) {
            view.taskSubmitter.submit(new DiscardBannerTask(view, bannerWrapper), true);
            return;
        }

        // refresh sets p, so this setup runs only for the first load. Expiration is enabled only
        // when q > 0.
        if (!request.p) {
            view.expanded.set(request.q > 0);
            if (view.expanded.get()) {
                final int expirationDuration = request.q;
                final int refreshDuration = request.t;

                final ContextReference contextRef = MediationManager.getInstance().contextRef;

                view.expandedSignal = new PauseSignal("Expanded banner");
                view.visibilitySignal = new PauseSignal("Banner visibility");
                view.compoundSignal = new CompoundPauseSignal(
                        "BannerView compound signal", contextRef.c,
                        view.visibilitySignal, view.expandedSignal);

                final ExpirationListener expirationListener = new ExpirationListener(view, expirationDuration, refreshDuration);
                view.expirationTimer = new ExpirationTimer(
                        new RefreshTask(view,
                                view.compoundSignal, view.executor, expirationDuration, expirationListener, refreshDuration),
                        expirationListener, view.executor);

                // q is used in seconds.
                view.expirationTimer.start(expirationDuration, TimeUnit.SECONDS);
            }

            view.taskSubmitter.submit(new InitialLoadTask(view), true);
        }

        if (bannerWrapper != null) {
            final BannerDisplayListener listener = new BannerDisplayListener(view);
            request.c.addListener(listener, request.l);

            final ExpirationTimer expirationTimer = view.expirationTimer;
            if (expirationTimer != null) {
                // Restarting the timer makes the interval count from the banner now being swapped
                // in.
                expirationTimer.reset();
            }

            // The previous wrapper goes to SwapBannerTask so it is released alongside the swap.
            final BannerWrapper oldWrapper = view.wrapper;

            view.wrapper = bannerWrapper;
            view.mediationRequest = request;

            view.taskSubmitter.submit(new SwapBannerTask(view, isManualRequest, bannerWrapper, request, oldWrapper), true);
            if (view.expanded.get()) {
                final ExpandedListener expandedListener = new ExpandedListener(view);
                request.g.addListener(expandedListener, view.executor);
            }
        } else {
            Logger.error("BannerView - There's an unknown issue with the banner....");
        }
    }

    public void setInternalBannerOptions(InternalBannerOptions options) {
        internalOptions = options;
    }

    public void setOnSizeChangeListener(BannerWrapper.OnSizeChangeListener listener) {
        sizeChangeListener = listener;
    }

    public int getAdWidth() {
        // Fallback 320x50 while no real banner view is attached.
        if (destroyed.get() || wrapper == null || wrapper.getRealBannerView() == null) {
            return 320;
        } else {
            return wrapper.getAdWidth();
        }
    }

    public int getAdHeight() {
        if (destroyed.get() || wrapper == null || wrapper.getRealBannerView() == null) {
            return 50;
        } else {
            return wrapper.getAdHeight();
        }
    }

    /**
     * Builds a follow-up request with p set, so handleResult skips first-load setup. The outcome
     * lands in resultFuture rather than on screen. Requires mediationRequest from an earlier load.
     */
    public static void refresh(final BannerView bannerView) {
        Logger.debug("BannerView - About to perform a new banner fetch refresh");
        if (bannerView.destroyed.get()) {
            Logger.debug("BannerView - The banner has already been destroyed, not proceeding with the refresh...");
            return;
        }

        MediationRequest mediationRequest = new MediationRequest(Constants.AdType.BANNER, bannerView.placementId);
        mediationRequest.l = bannerView.executor;
        mediationRequest.a = bannerView.mediationRequest.a;
        mediationRequest.n = bannerView.internalOptions;
        mediationRequest.p = true;
        mediationRequest.s = true;

        final MediationManager mediationManager = MediationManager.getInstance();
        mediationManager.a(mediationRequest);

        mediationRequest.b.c.addListener(new BannerRequestListener(bannerView, mediationRequest),
                mediationRequest.l);
    }

    @NonNull
    public static BannerError createBannerError(final String errorMessage, RequestFailure failure) {
        return new FailedBannerError(errorMessage, failure);
    }

    public static void attachBanner(final BannerView bannerView,
                                    final BannerWrapper bannerWrapper,
                                    final MediationRequest mediationRequest) {
        // o is set by destroy. The request then reports false on f and attaches nothing.
        if (mediationRequest.o) {
            mediationRequest.f.set(false);
            return;
        }

        final View realBannerView = bannerWrapper.getRealBannerView();

        if (realBannerView != null) {
            Logger.debug("BannerView - Attaching the banner to the UI hierarchy");

            ViewParent parent = realBannerView.getParent();
            // A View can have only one parent; addView would throw otherwise.
            if (parent != null) {
                ((ViewManager) parent).removeView(realBannerView);
            }

            bannerView.removeAllViews();
            bannerView.addView(realBannerView,
                    new LayoutParams(
                            bannerWrapper.getAdWidth(),
                            bannerWrapper.getAdHeight(),
                            Gravity.CENTER));

            bannerWrapper.setSizeChangeListener(new BannerSizeChangeListener(bannerView, realBannerView,
                    bannerWrapper));

            bannerView.setVisibility(VISIBLE);

            // f becomes true only when a real view was attached. With none, f is left unset.
            mediationRequest.f.set(true);
        }
    }
}
