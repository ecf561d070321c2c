package it.solvanor.paytools;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Configuration jobs from the start, against the device stand-in (and the cloud stand-in when logged in). */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {

    /** Row i of the configuration list, as the list shows it. */
    private static List<String> row(MainActivity activity, int i) {
        ListView list = activity.findViewById(R.id.config_list);
        return AppStart.texts(list.getAdapter().getView(i, null, list));
    }

    @Test
    public void readStoresTheConfigurationAndOpensIt() {
        MainActivity activity = ConfigJobs.configPage("BT6000-0001", null, null);
        ConfigActivity config = ConfigJobs.read(activity, R.id.config_read_b);
        assertEquals(1, PaytoolsApp.mConfList.size());
        List<String> row = row(activity, 0);
        assertTrue(row.toString(), row.contains(activity.getString(R.string.id) + " 10001") && row.contains("SIX 1.02"));
        List<String> shown = AppStart.texts(config.findViewById(android.R.id.content));
        assertTrue(shown.toString(), shown.contains("SIX 1.02") && shown.contains("SIX 10001"));
    }
}
