/*
 * Checks AppUtils helpers against the app's "Preferences" store under Robolectric. Each test
 * writes raw values with the SharedPreferences editor and reads them back through AppUtils, so the
 * stored keys and formats ("g", "uaie", the question language) are pinned down as well as the
 * getters. The gradient test calls the shuffle twenty times and compares sorted copies, which
 * checks that every result is a reordering of the same four drawables.
 */
package net.solralix.wouldyourather.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import com.scottyab.aescrypt.AESCrypt;
import net.solralix.wouldyourather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE; the activity tests read the same file name, so AppUtils and
     * the screens must share it.
     */
    private final SharedPreferences preferences = context.getSharedPreferences("Preferences", 0);

    @Test
    public void genderLabelComesFromTheStoredCode() {
        // An unset gender gives an empty label rather than null.
        assertEquals("", AppUtils.getGenderLabel(preferences));
        preferences.edit().putString("g", "W").commit();
        assertEquals("women", AppUtils.getGenderLabel(preferences));
        preferences.edit().putString("g", "o").commit();
        assertEquals("other", AppUtils.getGenderLabel(preferences));
    }

    @Test
    public void questionLanguageIsReadBackWithEnglishAsDefault() {
        assertEquals("en", AppUtils.getSelectedQuestionLanguage(context));
        AppUtils.setSelectedQuestionLanguage(context, "hr");
        assertEquals("hr", AppUtils.getSelectedQuestionLanguage(context));
        assertEquals("Hrvatski", AppUtils.getSelectedLanguageName(context));
    }

    @Test
    public void userKeyIsReadBackAsStartStoresItAndEmptyWhenUnreadable() throws Exception {
        assertEquals("", AppUtils.getUserAi(preferences));
        preferences.edit().putString("uaie", AESCrypt.encrypt("uai", "key42")).commit();
        assertEquals("key42", AppUtils.getUserAi(preferences));
        preferences.edit().putString("uaie", AESCrypt.encrypt("other", "key42")).commit();
        assertEquals("", AppUtils.getUserAi(preferences));
    }

    @Test
    public void shuffledGradientsKeepsTheFourGradients() {
        int[] expected = {R.drawable.gradient_type_1, R.drawable.gradient_type_2,
                R.drawable.gradient_type_3, R.drawable.gradient_type_4};
        Arrays.sort(expected);
        // Sorting both arrays ignores order, so equality means no drawable was lost or repeated;
        // twenty runs cover several random orders.
        for (int i = 0; i < 20; i++) {
            int[] shuffled = AppUtils.shuffledGradients();
            Arrays.sort(shuffled);
            assertArrayEquals(expected, shuffled);
        }
    }
}
