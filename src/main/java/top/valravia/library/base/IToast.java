package top.valravia.library.base;

import android.support.annotation.NonNull;

/**
 * Feedback actions shared by activities and fragments. The shown implementations pass gravity
 * straight to TUtil.
 */
public interface IToast {

    void success(@NonNull String text, int gravity);

    void info(@NonNull String text, int gravity);

    void normal(@NonNull String text, int gravity);

    void warning(@NonNull String text, int gravity);

    void error(@NonNull String text, int gravity);

    void loading(@NonNull String text);

    void hide();

}
