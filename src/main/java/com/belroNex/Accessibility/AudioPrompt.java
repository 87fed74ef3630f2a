/*
 * Speaks booking announcements through the activity's text-to-speech. It gives a delayed start
 * message once the booking is after POB, a message when a reported fare climbs by a set step, a
 * completion message with the final fare, and a stop message when prompts are turned off.
 * setBooking and enable both try to schedule the start message, which goes out at most once until
 * clear resets the state. The start message also records the fare that later increase checks
 * measure from.
 */
package com.belroNex.Accessibility;

import com.belroNex.API.Entities.Booking;
import com.belroNex.API.Entities.ClientConfig;
import com.belroNex.Accessibility.TextToSpeech.ITextToSpeech;
import com.belroNex.Accessibility.TextToSpeech.TextToSpeechReady;
import com.belroNex.Driver.belroNexActivity;
import com.belroNex.DriverMC.R;
import com.belroNex.Util.WeakRunnable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Audio prompts for booking lifecycle events
 * 
 * 
 */
public class AudioPrompt {

  /**
   * Fare step, in currency units, between spoken increase announcements.
   */
  private static final double FARE_INTERVAL = 2d;
  /**
   * Milliseconds the start announcement waits on the work handler before speaking.
   */
  private static final long START_ANNOUNCE_DELAY = 5000L;
  /**
   * Guards the start announcement so it is posted at most once until clear resets it.
   */
  private AtomicBoolean mStartAnnounced;
  private boolean mEnabled = false;
  protected WeakReference<belroNexActivity> mService;
  private Runnable mStartAnnounceRunnable;
  private Booking mBooking;
  private double mCurrentFare;

  public AudioPrompt(belroNexActivity service) {
    mStartAnnounced = new AtomicBoolean(false);
    // Created once, so clear can cancel a still-pending post of this same object with
    // removeCallbacks.
    mStartAnnounceRunnable = new WeakRunnable<AudioPrompt>(this) {
      @Override
      public void run() {

        Service().getTextToSpeech().ready(new TextToSpeechReady<AudioPrompt>(mParent.get()) {
          @Override
          public void ready(ITextToSpeech textToSpeech) {
            textToSpeech.speak(mParent.get().getStartAnounce(), null);
          }
        });
      }
    };

    mService = new WeakReference<>(service);
  }

  private belroNexActivity Service() {
    return mService.get();
  }

  public void clear() {
    mBooking = null;
    mEnabled = false;
    // Cancelling the pending start post and resetting the flag lets the next booking announce its
    // start again.
    Service().getWorkeHandler().removeCallbacks(mStartAnnounceRunnable);
    mStartAnnounced.set(false);
    mCurrentFare = 0d;
  }

  public void setBooking(Booking booking) {
    mBooking = booking;
    announceStart();
  }

  public void toggle() {
    enable(!mEnabled);
  }

  public void enable(boolean enable) {
    mEnabled = enable;

    if (mEnabled) {
      announceStart();
    } else {
      announceStop();
    }
  }

  private void announceStop() {
    Service().getTextToSpeech().ready(new TextToSpeechReady<AudioPrompt>(this) {
      @Override
      public void ready(ITextToSpeech textToSpeech) {
        textToSpeech.speak(mParent.get().getStopAnounce(), null);
      }
    });

  }

  private String getStopAnounce() {
    return Service().getString(R.string.audio_prompt_stop);
  }

  private void announceStart() {
    // compareAndSet comes last, so the flag is claimed only when all other conditions hold; a
    // disabled or pre-POB call leaves it free for a later enable or setBooking.
    if (mEnabled && mBooking != null && mBooking.isAfterPOB() && mStartAnnounced.compareAndSet(false, true)) {
      Service().getWorkeHandler().postDelayed(mStartAnnounceRunnable, START_ANNOUNCE_DELAY);
    }
  }

  private String getStartAnounce() {
    // Sets the baseline that announceFareIncreased measures increases from.
    mCurrentFare = getFare();

    return String.format(
        Service().getString(R.string.audio_prompt_start),
        ClientConfig.getInstance().getCompanyName(),
        getSplitText(Service().PushedConfig().getVehicleRef()),
        getSplitText(Service().PushedConfig().getDriverRef()),
        getCurrencyFare(mCurrentFare)
    );
  }

  private double getFare() {
    return Service().getMeter() == null ? 0d : Service().getMeter().getTotalPrice();
  }

  private double getExtras() {
    return Service().getMeter() == null ? 0d : Service().getMeter().getExtras();
  }

  /*
     * () Returns:
     * true - if audio prompt settings is enabled
     * otherwise - false*/

  public boolean isEnabled() {

    return mEnabled;
  }

  public void announceComplete() {

    if (mEnabled) {

      Service().getTextToSpeech().ready(new TextToSpeechReady<AudioPrompt>(this) {
        @Override
        public void ready(ITextToSpeech textToSpeech) {
          textToSpeech.speak(mParent.get().getCompleteAnounce(), null);
        }
      });
    }
  }

  private String getCompleteAnounce() {
    // if extras is > 0 then speak fare separate from extras
    double extras = getExtras();
    double fare = getFare();

    if (extras > 0) {
      // For example, a fare of 20.00 with extras of 3.00 speaks 17.00, 3.00 and 20.00.
      double minusExtras = fare - extras;
      return String.format(
          Service().getString(R.string.audio_prompt_complete_extras),
          getCurrencyFare(minusExtras),
          getCurrencyFare(extras),
          getCurrencyFare(fare),
          ClientConfig.getInstance().getCompanyName(),
          getSplitText(Service().PushedConfig().getVehicleRef()),
          getSplitText(Service().PushedConfig().getDriverRef())
      );
    } else {
      return String.format(Service().getString(R.string.audio_prompt_complete),
          getCurrencyFare(fare),
          ClientConfig.getInstance().getCompanyName(),
          getSplitText(Service().PushedConfig().getVehicleRef()),
          getSplitText(Service().PushedConfig().getDriverRef())
      );
    }
  }

  private String getSplitText(String textToSplit) {
    // Puts a space after every character except the last, then spells out zeros, so "A102" becomes
    // "A 1 zero 2" for clearer speech.
    return textToSplit.replaceAll(".(?!$)", "$0 ").replaceAll("0", "zero");
  }

  public void announceFareIncreased(double receivedFare) {

    // Fires only after the start announcement, once the fare is at least FARE_INTERVAL above the
    // baseline.
    if (mStartAnnounced.get() && mEnabled && (mCurrentFare + FARE_INTERVAL) <= receivedFare) {
      int interval = (int) (Math.max(0, receivedFare - mCurrentFare) / FARE_INTERVAL);
      // The baseline advances by whole steps: from 10.00, a fare of 15.30 gives 2 steps and a
      // baseline of 14.00, so the next announcement needs 16.00.
      mCurrentFare += interval * FARE_INTERVAL;
      final String text = String.format(Service().getString(R.string.audio_prompt_fare_increased),
          getCurrencyFare(receivedFare));
      Service().getTextToSpeech().ready(new TextToSpeechReady<AudioPrompt>(this) {
        @Override
        public void ready(final ITextToSpeech textToSpeech) {

          mParent.get().announceText(text, textToSpeech);
        }
      });
    }

  }

  private String getCurrencyFare(double value) {
    // Currency symbol followed by the amount to two decimals, so 12.5 becomes the symbol then
    // 12.50.
    return String.format("%1$s%2$.2f", ClientConfig.getInstance().getCurrencySymbol(), value);
  }

  private void announceText(final String text, final ITextToSpeech textToSpeech) {
    // Speaking is moved onto the UI thread from the ready callback.
    Service().runOnUiThread(new WeakRunnable<AudioPrompt>(this) {
      @Override
      public void run() {
        textToSpeech.speak(text, null);
      }

    });

  }
}
