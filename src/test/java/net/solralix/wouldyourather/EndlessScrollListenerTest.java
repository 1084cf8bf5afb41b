/*
 * Feeds the scroll listener fixed scroll positions on a 20-item list and then a 40-item list,
 * recording each page it asks for, to check that it asks once per growth of the list and only when
 * the view is near the end.
 */
package net.solralix.wouldyourather;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    @Test
    public void asksForTheNextPageOncePerGrowthNearTheEnd() {
        List<Integer> pages = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pages.add(page);
            }
        };
        ListView list = new ListView(RuntimeEnvironment.getApplication());

        listener.onScroll(list, 0, 10, 20);
        listener.onScroll(list, 5, 10, 20);
        assertEquals(List.of(1), pages);

        // Far from the end of a grown list: nothing more is asked.
        listener.onScroll(list, 0, 10, 40);
        assertEquals(List.of(1), pages);

        // Both of these scrolls come close to the end of the 40 items (last visible index 34, then
        // 37), yet page 2 must be asked for only once.
        listener.onScroll(list, 25, 10, 40);
        listener.onScroll(list, 28, 10, 40);
        assertEquals(List.of(1, 2), pages);
    }
}
