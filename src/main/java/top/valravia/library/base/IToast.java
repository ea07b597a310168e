package top.valravia.library.base;

import android.support.annotation.NonNull;

/**
 * Feedback actions shared by activities and fragments. The shown implementations pass duration
 * straight to TUtil.
 */
public interface IToast {

    void success(@NonNull String text, int duration);

    void info(@NonNull String text, int duration);

    void normal(@NonNull String text, int duration);

    void warning(@NonNull String text, int duration);

    void error(@NonNull String text, int duration);

    void loading(@NonNull String text);

    void hide();

}
