/*
 * Builds the real activity under Robolectric without the Phone helpers. One test waits for the
 * login form and checks its two field hints in order and its button text. The other checks that
 * every field of every nested class of R resolves back to its own resource name.
 */
package cn.torsatec.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Walks depth-first with each parent before its children; a view that is not a group yields
     * only itself.
     */
    static List<View> views(View root) {
        var found = new ArrayList<View>();
        found.add(root);
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i)));
        return found;
    }

    @Test public void withoutSavedSessionStartShowsLoginForm() throws Exception {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The form appears asynchronously, so this polls up to 100 times, 20 ms apart, draining
        // the main looper each round, for roughly two seconds in all.
        for (int i = 0; i < 100 && views(activity.main).stream().noneMatch(v -> v instanceof EditText); i++) {
            Thread.sleep(20); ShadowLooper.idleMainLooper();
        }
        var root = activity.main;
        var fields = views(root).stream().filter(v -> v instanceof EditText).map(v -> ((EditText) v).getHint().toString()).toList();
        assertEquals(List.of("请输入登录账号", "请输入密码"), fields);
        assertNotNull(views(root).stream().filter(v -> v instanceof TextView t && !(v instanceof EditText) && "登录".contentEquals(t.getText())).findFirst().orElse(null));
    }

    /** Every id of R.java names its own resource in the package that aapt made. */
    @Test public void aaptIdsEqualRJava() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        for (var type : R.class.getDeclaredClasses())
            for (var field : type.getDeclaredFields()) {
                assertEquals("cn.torsatec.inventory:" + type.getSimpleName() + "/" + field.getName(),
                        resources.getResourceName(field.getInt(null)));
                count++;
            }
        // Pinning the total makes any added or dropped resource fail here, not only a mismatched
        // name.
        assertEquals(28, count);
    }
}
