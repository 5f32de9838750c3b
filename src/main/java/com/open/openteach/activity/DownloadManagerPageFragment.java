/*
 * Empty support-library Fragment subclass that adds no views or behavior of its own.
 */
package com.open.openteach.activity;

import android.support.v4.app.Fragment;

public class DownloadManagerPageFragment extends Fragment {
}
