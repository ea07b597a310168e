package top.valravia.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities in creation order, as BaseApplication reports them; the last one is the top.
 */
public class AppManager {

    private static final AppManager ourInstance = new AppManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return ourInstance;
    }

    private AppManager() {
    }

    void addActivity(Activity activity) {
        activities.add(activity);
    }

    void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The most recently created activity that is not destroyed yet, or null when there is none.
     */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * A copy, so callers may finish activities while walking it.
     */
    public List<Activity> getList() {
        return new ArrayList<>(activities);
    }

    /**
     * Returns to the newest activity of class cls, starting one when none is open. With finishAll
     * every other activity is finished; without it only those opened after the target are, so when
     * the target had to be started nothing is finished and it opens on top of the others.
     */
    public void fnishToActivity(Class<? extends Activity> cls, boolean finishAll) {
        List<Activity> list = getList();
        int index = -1;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getClass() == cls) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            Activity top = getTopActivity();
            Context context = top != null ? top : BaseApplication.getContext();
            Intent intent = new Intent(context, cls);
            if (top == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        for (int i = 0; i < list.size(); i++) {
            if (i != index && (finishAll || (index >= 0 && i > index))) {
                list.get(i).finish();
            }
        }
    }
}
