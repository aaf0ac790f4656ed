/*
 * Finds styleable resource fields by name through reflection over the classes registered with
 * setStyleableClass. It also finds the running Application through ActivityThread internals, and
 * both results are cached in static fields.
 */
package branelin;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AndroidXUtils {

    private AndroidXUtils() {
        throw new RuntimeException("can not instance utils");
    }

    private static final String TAG = "AndroidXUtils";
    private static List<Class<?>> styleAbleClasses;
    private static Class<?> sMaxFieldCountClass;

    public static void setStyleableClass(List<Class<?>> classes) {
        styleAbleClasses = classes;
    }

    private static Application sCurrApplication;

    /**
     * Returns null until setStyleableClass has been called. The class with the most public fields
     * is chosen once and cached, and it is not recomputed if the list is replaced later. The
     * lookup tries that class's public fields first, then each registered class's declared fields
     * in list order, and returns the first match.
     */
    public static Field getTargetField(String name) {
        if (styleAbleClasses == null) {
            return null;
        }
        if (sMaxFieldCountClass == null) {
            int maxLen = -1;
            for (Class<?> item : styleAbleClasses) {
                int itemLen = item.getFields().length;
                if (maxLen < itemLen) {
                    maxLen = itemLen;
                    sMaxFieldCountClass = item;
                }
            }
        }
        try {
            return sMaxFieldCountClass.getField(name);
        } catch (NoSuchFieldException e) {
            for (Class<?> item : styleAbleClasses) {
                try {
                    return item.getDeclaredField(name);
                } catch (NoSuchFieldException ex) {
                }
            }
        }
        return null;
    }

    /**
     * A missing field makes getTargetField return null, and the exception that follows is caught.
     * Callers then get null here, and 0 from getStyleableValue.
     */
    public static int[] getStyleableIntArray(String name) {
        try {
            return (int[]) getTargetField(name).get(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getStyleableValue(String name) {
        try {
            return (Integer) getTargetField(name).get(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Takes the first entry of ActivityThread's application list. If the reflection fails, null is
     * returned and the lookup is tried again on the next call.
     */
    public static Application getCurrApplication() {
        if (sCurrApplication != null) {
            return sCurrApplication;
        }
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Field sCurrentActivityThread = activityThreadClass.getDeclaredField("sCurrentActivityThread");
            sCurrentActivityThread.setAccessible(true);
            Object threadInstance = sCurrentActivityThread.get(null);
            Field mAllApplications = activityThreadClass.getDeclaredField("mAllApplications");
            mAllApplications.setAccessible(true);
            ArrayList<Application> applications = ((ArrayList) mAllApplications.get(threadInstance));
            sCurrApplication = applications.get(0);
        } catch (Exception e) {
        }
        return sCurrApplication;
    }


}
