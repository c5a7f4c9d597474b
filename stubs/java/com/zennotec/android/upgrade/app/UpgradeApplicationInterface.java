// Stand-in for the maker's upgrade library: the type WidgetApplication.init(..) takes. No caller
// uses any member of it.
package com.zennotec.android.upgrade.app;

public interface UpgradeApplicationInterface {
}
