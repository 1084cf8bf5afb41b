package net.solralix.wouldyourather;

import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * Calls onLoadMore once per growth of the list, when no more than threshold (10) items lie past
 * the visible window.
 */
abstract class EndlessScrollListener implements AbsListView.OnScrollListener
{
	private boolean loading = true;
	private int threshold = 10;
	private int pageIndex = -1;
	private int lastTotal = 0;
	private ListAdapter adapter;

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Reset when the list has been replaced by a new adapter, shorter or longer
		if (view.getAdapter() != adapter)
		{
			// A replaced list pages again as a new one does: page 1 next, then 2
			adapter = view.getAdapter();
			pageIndex = -1;
			lastTotal = 0;
			loading = true;
		}

		// New data has arrived, so the previous load is finished
		if (loading && totalItemCount > lastTotal)
		{
			loading = false;
			lastTotal = totalItemCount;
			pageIndex++;
		}

		// Check if we should add more items
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold))
		{

			onLoadMore(pageIndex + 1, totalItemCount);
			loading = true;
		}
	}
}
