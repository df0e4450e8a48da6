// Stand-in for SmartRefreshLayout 1.0: the layout type handed to refresh/load-more listeners.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
