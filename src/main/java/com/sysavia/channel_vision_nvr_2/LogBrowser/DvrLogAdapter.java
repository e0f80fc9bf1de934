package com.sysavia.channel_vision_nvr_2.LogBrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnonor.widget.SectionListView;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.R;

import java.util.ArrayList;

/**
 * Groups logs into one section per UTC date. Same-date logs must be next to each other in the
 * list, or that date appears as several sections.
 */
public class DvrLogAdapter extends SectionListView.SectionListAdapter {

    private ArrayList<String> mSections = new ArrayList<String>();
    private ArrayList<DvrEventLog> mLogList;

    // The number of DvrEventLogs in each section.
    private ArrayList<Integer> mDataIndex = new ArrayList<Integer>();
    /**
     * Resolved once, at construction, from the DVR selected in the application at that moment.
     */
    private Integer mDvrSn = IPCamApplication.getInstance().getDvrSelected();
    private DvrController mDvr = IPCamApplication.getInstance().getIPCamPool().getDvr(mDvrSn);
    public DvrLogAdapter(ArrayList<DvrEventLog> list) {
        this.mLogList = list;
        generateSectionList();
    }

    /**
     * Starting at -1 makes the first item count as 0. Example: dates A, A, B give counts [2, 1].
     * At B, 2 is added, then the trailing +1 counts B itself. An empty list leaves no sections but
     * one 0 count.
     */
    private void generateSectionList() {
        String section = null;
        int dataCount = -1;
        for (int i = 0; i < mLogList.size(); i++) {
            dataCount += 1;
            DvrEventLog log = mLogList.get(i);
            // Relies on getTimeString starting with "yyyy-MM-dd".
            String date = log.getTimeString().substring(0, 10);

            if (!date.equals(section)) {
                // New section.
                mSections.add(date);
                section = date;
                if (i > 0) {
                    // The first section does not have data index to add.
                    mDataIndex.add(dataCount);
                    dataCount = 0;
                }
            }
        }
        // Add last section index.
        mDataIndex.add(dataCount + 1);
    }

    private int translateDataIndex(int listPosition) {
        return mDataIndex.get(listPosition);
    }

    @Override
    public int getSectionCount() {
        return mSections.size();
    }

    @Override
    public View getSectionView(int sectionPosition, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String date = mSections.get(sectionPosition);
        // Inflate the view
        convertView = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.pick_directory_dialog_item, null);
        // Lookup view for data population
        TextView logTimeText = (TextView) convertView.findViewById(R.id.directory_name);
        // Populate the data into the template view using the data object
        logTimeText.setText(date);
        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public long getSectionItemId(int sectionPosition) {
        return 0;
    }

    @Override
    public Object getSectionItem(int sectionPosition) {
        return null;
    }

    @Override
    public int getChildCount(int sectionPosition) {
        return mDataIndex.get(sectionPosition);
    }

    @Override
    public View getChildView(int sectionPosition, int childPosition, View convertView, ViewGroup parent) {

        int position = 0;

        // The list index is the sum of earlier section counts plus childPosition. With counts [2,
        // 1], section 1 child 0 is index 2.
        for (int i = 0; i < sectionPosition; i += 1) {
            position += getChildCount(i);
        }
        position += childPosition;


        DvrEventLog log = mLogList.get(position);
        // Inflate the view
        convertView = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.log_browser_log_item, null);
        // Lookup view for data population
        TextView logTimeText = (TextView) convertView.findViewById(R.id.log_time);
        TextView logTypeText = (TextView) convertView.findViewById(R.id.log_type);
        TextView logExtText = (TextView) convertView.findViewById(R.id.log_ext);
        // Populate the data into the template view using the data object
        logTimeText.setText(log.getTimeString().substring(11));
        logTypeText.setText(log.getTypeString());

        int channel = log.getChannel();
        if (channel != 0) {
            // Site channel names are zero-based, while log channels start at 1. Falls back to "CH
            // n" when the site has no name.
            String channelString = mDvr.getSite().getChannelName(channel - 1);
            if (channelString == null) {
                channelString = log.getChannelString();
            }
            logExtText.setText(channelString);
        } else {
            // INVISIBLE keeps the row's space so columns line up. A fresh view is inflated on
            // every call, so this state never carries over to another row.
            logExtText.setVisibility(View.INVISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public long getChildItemId(int sectionPosition, int childPosition) {
        return 0;
    }

    @Override
    public DvrEventLog getChildItem(int sectionPosition, int childPosition) {
        // Translate section position and child position to index of mLogList.
        int position = 0;

        // Must compute the same index as getChildView.
        for (int i = 0; i < sectionPosition; i += 1) {
            position += mDataIndex.get(i);
        }
        position += childPosition;

        return mLogList.get(position);
    }
}
