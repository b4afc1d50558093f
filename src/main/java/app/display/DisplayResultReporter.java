/*
 * Turns each display result into a tracking outcome for one ad. Successes are ignored; timeouts
 * and other failures go to TrackingEventReporter.reportOutcome with the stored WaterfallResult.
 */
package app.display;

import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.mediation.response.WaterfallResult;

public class DisplayResultReporter implements EventStream.c {
	public final TrackingEventReporter tracker;
	public final WaterfallResult adState;


	public DisplayResultReporter(TrackingEventReporter tracker, WaterfallResult adState, @SuppressWarnings("unused") MediationRequest request) {
		this.tracker = tracker;
		this.adState = adState;
	}

	@Override
	public void a(Object item) {
		// Items must be DisplayResult instances.
		DisplayResult displayResult = (DisplayResult) item;
		Logger.debug("TrackingEventReporter - DisplayResult: " + displayResult);
		// Nothing to report on success
		if (!displayResult.isSuccess()) {
			final DisplayResult.Error error = displayResult.getError();
			// Timeouts are reported apart from other errors
			if (error != null && error.getErrorType() == DisplayResult.ErrorType.TIMEOUT) {
				tracker.reportOutcome(TrackingEventReporter.TrackingOutcome.TIMEOUT, adState, null);
			} else {
				// A failure whose error is null or of any non-timeout type lands here as ERROR,
				// carrying the result's message.
				String errorMessage = displayResult.getErrorMessage();
				tracker.reportOutcome(TrackingEventReporter.TrackingOutcome.ERROR, adState, errorMessage);
			}
		}
	}
}
