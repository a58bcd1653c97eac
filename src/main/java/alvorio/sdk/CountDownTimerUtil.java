package alvorio.sdk;

import android.os.CountDownTimer;

/**
 * A countdown that calls onTick every countDownInterval and onFinish after millisInFuture;
 * start and cancel come from CountDownTimer.
 */
public abstract class CountDownTimerUtil extends CountDownTimer {

    /**
     * Both arguments are in milliseconds; subclasses supply onTick and onFinish.
     */
    public CountDownTimerUtil(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
