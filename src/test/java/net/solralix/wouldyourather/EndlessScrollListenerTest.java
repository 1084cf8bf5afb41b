package net.solralix.wouldyourather;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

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

        listener.onScroll(null, 0, 10, 20);
        listener.onScroll(null, 5, 10, 20);
        assertEquals(List.of(1), pages);

        // Far from the end of a grown list: nothing more is asked.
        listener.onScroll(null, 0, 10, 40);
        assertEquals(List.of(1), pages);

        listener.onScroll(null, 25, 10, 40);
        listener.onScroll(null, 28, 10, 40);
        assertEquals(List.of(1, 2), pages);
    }
}
