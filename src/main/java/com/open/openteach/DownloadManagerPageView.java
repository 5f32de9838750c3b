/*
 * Shows the queue of pending downloads in a ListView, filled first from the database's list of
 * items still to download. After that, download events keep it in step: each event finds the entry
 * with the same tag, updates or removes it, and tells the adapter to redraw.
 */
package com.open.openteach;

import android.content.Context;
import android.widget.ListView;

import com.open.openteach.adapter.DownloadListAdapter;
import com.open.openteach.entity.DownloadInfo;
import com.open.openteach.utils.ConstantUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadManagerPageView extends PageViewContent
{
    /**
     * The adapter is given this same list, so it is changed in place and never replaced; adapter
     * and view see a change once notifyDataSetChanged runs.
     */
    private List<DownloadInfo> mDownloadInfoList = new ArrayList<DownloadInfo>();
    private DownloadListAdapter mAdapter;
    private DataBaseAdapter mDataBaseAdapter;
    private ListView mDownloadListLv;

    public DownloadManagerPageView(Context context)
    {
        super(context);
    }

    public DownloadManagerPageView(Context context,DownloadService.DownloadBinder binder)
    {
        super(context);
        // The layout must be inflated before initViews, because findViewById looks for the list
        // inside this inflated layout.
        mLayoutInflater.inflate(R.layout.page_downloadmanager, this);
        mDataBaseAdapter = new DataBaseAdapter(context);
        mAdapter = new DownloadListAdapter(context, mDownloadInfoList);
        initViews();
        initDownloadInfoData();
    }

    private void initViews()
    {
        mDownloadListLv = (ListView) findViewById(R.id.downloadlist_lv);

        mDownloadListLv.setAdapter(mAdapter);
    }

    private void initDownloadInfoData()
    {
        // Clearing first means loading again does not add the same entries twice.
        mDownloadInfoList.clear();
        mDownloadInfoList.addAll(mDataBaseAdapter.getAllNeedDownloadedData());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshData(DownloadInfo obj)
    {

    }

    @Override
    public void downloadComplete(DownloadInfo obj)
    {
        if (obj != null)
        {
            // Only an object whose state is already-downloaded is removed; any other state leaves
            // the row in place.
            if (ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD == obj.getDownloadState())
            {
                for (DownloadInfo info : mDownloadInfoList)
                {
                    if (info.getTag().equals(obj.getTag()))
                    {
                        // Returning right after the remove means the for-each iterator never steps
                        // over the changed list, and only the first entry with that tag is
                        // removed.
                        mDownloadInfoList.remove(info);
                        mAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void updateProgress(DownloadInfo downloadInfo, int progress)
    {
        for (DownloadInfo info : mDownloadInfoList)
        {
            if (info.getTag().equals(downloadInfo.getTag()))
            {
                info.setProgress(progress);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void addDownloadInfo(DownloadInfo obj, String tag)
    {
        // A new row always starts at progress 0, whatever progress the object carried.
        obj.setProgress(0);
        mDownloadInfoList.add(obj);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void beginDownload(DownloadInfo obj)
    {
        for (DownloadInfo info : mDownloadInfoList)
        {
            if (info.getTag().equals(obj.getTag()))
            {
                info.setDownloadState(ConstantUtil.BOOK_STATUS_DOWNLOADING);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void downloadFailed(DownloadInfo obj)
    {
        if (obj != null)
        {
            // As in downloadComplete, the row is removed only when the object itself is marked
            // failed.
            if (ConstantUtil.BOOK_STATUS_DOWNLOAD_FAILED == obj.getDownloadState())
            {
                for (DownloadInfo info : mDownloadInfoList)
                {
                    if (info.getTag().equals(obj.getTag()))
                    {
                        mDownloadInfoList.remove(info);
                        mAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

}
