/*
 * Shows a pager of touch controls, one page per entry in the label array, with a navigation drawer
 * that lists the same labels and jumps to a page. initUI builds the drawer, its toggle, the list
 * and the pager. The pager adapter creates one PlaceholderFragment per label, with section numbers
 * starting at 1. Each fragment inflates a brightness or generic touch wheel, a clock-segment
 * wheel, a tag cloud or a countdown timer, depending on that number. The pager and the running
 * countdown are held in static fields, so the static nested fragment class can reach them and only
 * one countdown runs at a time.
 */
package com.dalvinix.homebrite.feitlib;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Page position p shows fragment section p + 1, and its label is the label array entry at p, so
 * position 0 (section 1, the brightness wheel) has the empty label and an empty title.
 */
public class main extends Activity {

    /**
     * The static nested fragment also logs under this tag.
     */
    public static final String TAG = main.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private ListView mListView;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Refreshed in onPrepareOptionsMenu, which runs again whenever the drawer callbacks call
     * invalidateOptionsMenu.
     */
    private boolean mIsDrawerMenuOpen = false;
    /**
     * Static, so the CountDownTimer callbacks built in startTimer read the start time stored just
     * before the timer begins.
     */
    private static long mTimerStartTime = 0;
    /**
     * Static, so a new countdown from any fragment instance can cancel the one already running.
     */
    private static CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fl_activity_main);
        initUI();
    }

    /**
     * Rebuilds the whole UI for the new configuration instead of adjusting the existing views; the
     * current toggle gets the new configuration first, then initUI replaces it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mDrawerToggle.onConfigurationChanged(newConfig);

        // Inflating the layout again picks up configuration-specific resources, and initUI must
        // follow because every view reference now points at views that are gone.
        setContentView(R.layout.fl_activity_main);
        initUI();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Track whether the nav drawer is open
        mIsDrawerMenuOpen = mDrawerLayout.isDrawerOpen(mListView);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * syncState runs after onCreate and any restored state, so the drawer indicator matches
     * whether the drawer is actually open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A tap on the app icon opens or closes the drawer through the toggle and is consumed
        // here.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // We need at least 1 control - the control (slide) count determines the number of slides so there must be at least one
    private static final String[] mControlLabels = new String[]{"", "Clock", "Tag Cloud", "Timer", "Tags", "Scenes", "Clocks"};

    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Static because PlaceholderFragment is a static nested class and cannot reach the activity's
     * instance fields; its tag cloud swipe handler changes pages through this field.
     */
    private static ViewPager mViewPager;

    /**
     * Must run after setContentView, because it looks up the drawer, list and pager in the current
     * layout and sets the title to the first label.
     */
    private void initUI() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.fl_navmenu);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.feitlib_open_nav, R.string.feitlib_close_nav) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Forces onPrepareOptionsMenu to run again, which records the new drawer state.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };

        // The toggle doubles as the drawer listener, so its open and close overrides above fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mListView = (ListView) findViewById(R.id.fl_menulist);
        // Each drawer row shows a label in the same order as the pages, so a row's index is also
        // its page position.
        mListView.setAdapter(new ArrayAdapter(this, R.layout.fl_listitem, mControlLabels));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TextView txt = (TextView) view;
                String label = txt.getText().toString();
                // Finds the page by the row's text: with duplicate labels the first match wins,
                // and the empty first label maps to position 0.
                int idx = Arrays.asList(mControlLabels).indexOf(label);

                if (idx >= 0) {

                    // Checks the row, moves the pager to the same position, then closes the
                    // drawer.
                    mListView.setItemChecked(idx, true);
                    mViewPager.setCurrentItem(idx);
                    mDrawerLayout.closeDrawer(mListView);
                }

            }
        });

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.fl_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Guards against a position beyond the label array by falling back to an empty
                // title.
                String s = mControlLabels.length > i ? mControlLabels[i] : "";
                setTitle(s);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The first page's label is empty, so the activity starts with a blank title.
        setTitle(mControlLabels[0]);
        // Shows the drawer indicator on the home button and lets it receive taps, which
        // onOptionsItemSelected passes to the toggle.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * One pager page whose content depends on its section number: 1 and anything above 4 get a
     * touch wheel, 2 a clock wheel, 3 a tag cloud, and all others (4 in practice) a timer page.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static final String WHEEL_STATE_KEY = "wheelControlLevelState";

        /**
         * Counts long presses on the wheel; it survives recreation because the fragment is
         * retained.
         */
        public int mPressCount = 0;
        private TouchWheel mWheelControl;
        private ClockWheel mClockWheelControl;
        private TextView mText;
        private TagCloud mTagCloud;
        private EditText mTagText;
        private TimerPicker mTimerPicker;
        private TextView mCountdownLabel;
        /**
         * Replaced by a copy of the tag cloud's selection after each tag tap.
         */
        private HashMap<Integer, String> mSelectedTags = new HashMap<>();

        /**
         * Ids 1 to 24 map to the suggestion strings passed to the tag cloud.
         */
        private HashMap<Integer, String> mSuggestedTags = new HashMap<Integer, String>() {{
            // Completely arbitrary grouping.....
            put(1, "Kitchen"); put(2, "Bedroom"); put(3, "Basement"); put(4, "Porch"); put(5, "Kid's Room");
            put(6, "Back Yard"); put(7, "Side Yard"); put(8, "Front Yard"); put(9, "Kitchen Appliances"); put(10, "Laundry");
            put(11, "Crawlspace"); put(12, "Storage"); put(13, "Office"); put(14, "Attic"); put(15, "Inset Lighting");
            put(16, "Track Lighting"); put(17, "Candelabra"); put(18, "Chandelier"); put(19, "Hallway"); put(20, "Dining Room");
            put(21, "Bathroom"); put(22, "Entertainment Center"); put(23, "Patio"); put(24, "Garage"); }};

        /**
         * Set from the fragment arguments on each onCreateView call.
         */
        public int mSectionNumber;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // Passes the section number as an argument instead of a field, so the fragment can
            // read it back after being re-created.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The retained fragment keeps its fields, such as the long-press count and the
            // selected tags, across activity recreation.
            setRetainInstance(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Every branch below replaces this with a newly inflated view, so the container itself
            // is never returned.
            View rootView = container;

            // The views are inflated on every call: after the activity is recreated, the retained
            // fragment needs new views in the new container.
            mSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            if (1 == mSectionNumber || mSectionNumber > 4) {
                // Generic touch wheel controls
                rootView = inflater.inflate(R.layout.fl_touchwheel_fragment, container, false);
                mText = (TextView) rootView.findViewById(R.id.textView);
                // Section 1 starts at 0%; sections 5 to 7 start at 100%, matching the percent set
                // on the wheel just below.
                mText.setText(1 == mSectionNumber ? "0%" : "100%");

                mWheelControl = (TouchWheel) rootView.findViewById(R.id.touchwheel);
                // Labels are indexed from 0 and sections from 1, so section 5 shows the label at
                // index 4, "Tags".
                mWheelControl.setText(mControlLabels[mSectionNumber - 1]);
                mWheelControl.setPercent(1 == mSectionNumber ? 0 : 100);

                // Sections 5, 6 and 7 get the tag, scene and clock wheel classes; section 1 keeps
                // the wheel's default class.
                switch (mSectionNumber) {
                    case 5:
                        mWheelControl.setWheelClass(TouchWheel.TouchWheelClass.TagClass);
                        break;
                    case 6:
                        mWheelControl.setWheelClass(TouchWheel.TouchWheelClass.SceneClass);
                        break;
                    case 7:
                        mWheelControl.setWheelClass(TouchWheel.TouchWheelClass.ClockClass);
                        break;
                }

                mWheelControl.setOnProgressChangedListener(new TouchWheel.OnProgressChangedListener() {
                    @Override
                    public void onProgressChanged(int percentage, boolean powerEvent) {
                        // Locale.US keeps the digits ASCII regardless of device locale; 42 becomes
                        // "42%".
                        mText.setText(String.format(Locale.US, "%d%%", percentage));
                        // Only section 1 drives the window brightness; the other generic wheels
                        // just update their text.
                        if (1 == mSectionNumber) {
                            setWindowBrightness(percentage);
                        }
                    }
                });

                mWheelControl.setOnLongPressListener(new TouchWheel.OnLongPressListener() {
                    @Override
                    public void onLongPress(TouchWheel wheel) {
                        Log.w(TAG, String.format("Long pressed on: %s - rename control functionality", wheel));
                        // Pre-increments so the first long press shows "1 LPress".
                        wheel.setText(++mPressCount + " LPress");
                    }
                });

            } else if (2 == mSectionNumber){
                // Section 2 is clock-wheel test
                rootView = inflater.inflate(R.layout.fl_clockwheel_fragment, container, false);
                final TextView clockText = (TextView) rootView.findViewById(R.id.clockText);
                mClockWheelControl = (ClockWheel) rootView.findViewById(R.id.clocktouchwheel);
                mClockWheelControl.setText(mControlLabels[mSectionNumber - 1]);
                // Each entry pairs two minute values, which the listener below formats as a start
                // and end time.
                mClockWheelControl.setSegments(new HashMap<Integer, Integer>(){
                    { put(245, 90); put(345, 107); put(155, 45); }
                });
                mClockWheelControl.setOnClockSegmentsSetListener(new ClockWheel.OnClockSegmentsSetListener() {
                    @Override
                    public void onSegmentsSet(TreeMap<Integer, Integer> segments) {
                        StringBuffer sbuf = new StringBuffer("Displaying time segments:\n");
                        // The listener receives a TreeMap, so the lines are listed in ascending
                        // key order.
                        for (Map.Entry<Integer, Integer> entry: segments.entrySet()) {
                            sbuf.append(String.format("%s to %s\n", ClockWheel.timeFromMinutes(entry.getKey()), ClockWheel.timeFromMinutes(entry.getValue())));
                        }
                        clockText.setText(sbuf.toString());
                    }
                });
            }
            else if (3 == mSectionNumber) {
                // Tag Cloud Test
                rootView = inflater.inflate(R.layout.fl_tagcloud_fragment, container, false);
                mTagText = (EditText) rootView.findViewById(R.id.tagcloud_text);
                mTagCloud = (TagCloud) rootView.findViewById(R.id.tagcloud);
                // setTitle returns the cloud, which allows the chained setTags call.
                mTagCloud.setTitle("Tag Suggestions").setTags(mSuggestedTags);
                mTagCloud.setOnTagTappedListener(new TagCloud.OnTagTappedListener() {
                    @Override
                    public void onTagTapped(int tagId, String tagValue) {
                        String t = mTagText.getText().toString(), seperator = ",";

                        // If clearing the tag leaves the text unchanged, the tag was not in it, so
                        // it is appended; otherwise the text without the tag is used.
                        if (t.equals(mTagCloud.clearTag(tagValue, t))) {

                            // A comma and space are added only when the field already holds
                            // something, so tapping "Attic" on "Kitchen" gives "Kitchen, Attic",
                            // and on an empty field gives "Attic".
                            if (!"".equals(t.trim())){
                                t += (seperator + " ");
                            }

                            t += tagValue;
                        } else {
                            // The tag WAS present so let's clear it out of the string....
                            t = mTagCloud.clearTag(tagValue, mTagText.getText().toString());
                        }

                        mTagText.setText(t);

                        // Query tag cloud for whatever is currently selected
                        mTagCloud.querySelectedTags(new TagCloud.OnSelectedTagsQueriedListener() {
                            @Override
                            public void onTagsQueried(TreeMap<Integer, String> selectedTags) {
                                // Copies the cloud's selection into a HashMap and stores the
                                // original TreeMap as the EditText's view tag.
                                mSelectedTags = new HashMap<>(selectedTags);
                                mTagText.setTag(selectedTags);
                            }
                        });
                    }
                });

                mTagCloud.setOnTagCloudSwipedListener(new TagCloud.OnTagCloudSwipedListener() {
                    @Override
                    public void onSwiped(String direction) {

                        // hook up to view pager if available....
                        if (mViewPager != null) {
                            // Any direction other than "left" (case-insensitive) counts as a swipe
                            // to the previous page.
                            boolean swipedLeft = "left".equalsIgnoreCase(direction);
                            int count = mControlLabels.length;
                            // Swiping left advances one page: from position 2 (this tag cloud) it
                            // targets 3, the timer page.
                            int current = mViewPager.getCurrentItem() + (swipedLeft ? 1 : -1);

                            // Pages outside 0 to count - 1 are ignored, so swipes at either end do
                            // nothing.
                            if (swipedLeft && (count > current)) {
                                mViewPager.setCurrentItem(current);
                            } else if (!swipedLeft && current >= 0) {
                                mViewPager.setCurrentItem(current);
                            }
                        }
                    }
                });
            } else {
                // Timer picker test
                rootView = inflater.inflate(R.layout.fl_timerpicker_fragment, container, false);
                mWheelControl = (TouchWheel) rootView.findViewById(R.id.timerTouchWheel);
                mWheelControl.setWheelClass(TouchWheel.TouchWheelClass.ClockClass);
                mWheelControl.setText(mControlLabels[mSectionNumber - 1]);
                // The timer wheel shows its progress in its own label and starts at 100 percent.
                mWheelControl.setShowProgressInLabel(true);
                mWheelControl.setPercent(100);

                mWheelControl.setOnProgressChangedListener(new TouchWheel.OnProgressChangedListener() {
                    @Override
                    public void onProgressChanged(int percentage, boolean powerEvent) {
                        // On the timer page every wheel change also sets the window brightness.
                        setWindowBrightness(percentage);
                    }
                });

                mCountdownLabel = (TextView) rootView.findViewById(R.id.countdownLabel);
                mCountdownLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes true when the picker is not currently visible, so each tap on the
                        // countdown label flips it.
                        mTimerPicker.toggleVisibility(!(TimerPicker.VISIBLE == mTimerPicker.getVisibility()));
                    }
                });

                mTimerPicker = (TimerPicker) rootView.findViewById(R.id.timerPicker);
                mTimerPicker.setOnTimerChangedListener(new TimerPicker.OnTimerChangedListener() {
                    @Override
                    public void onTimerChanged(TimerPicker.TimerChangeType changeType, int oldValue, int newValue, long timerTotalMillis, Date timerEndDate) {
                        Log.i(TAG, String.format("%s - %d to %d - Time in MS is: %d", changeType, oldValue, newValue, timerTotalMillis));
                        switch (changeType) {
                            default:
                                break;
                        }

                    }
                });

                mTimerPicker.setOnTimerSetListener(new TimerPicker.OnTimerSetListener() {
                    @Override
                    public void onTimerSet(int hours, int mins, int seconds, long timerTotalMillis, Date timerEndDate) {
                        Log.i(TAG, String.format("Timer set to: %02d:%02d:%02d - Timer ends: %s", hours, mins, seconds, timerEndDate.toString()));
                        // Full brightness before the countdown starts; the int overload turns 100
                        // into 1.0.
                        setWindowBrightness(100);
                        startTimer(timerTotalMillis, timerEndDate);
                        // The picker is reset right after its values are handed to startTimer,
                        // ready for the next entry.
                        mTimerPicker.reset();
                    }
                });
            }

            return rootView;
        }

        /**
         * nextInt(100) yields 0 to 99, so the result lies from 1 to 100 inclusive.
         */
        public static int randomSequencer() {
            return new Random().nextInt(100) + 1;
        }

        public void setWindowBrightness(double brightness) {
            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
            // Sets a brightness override for this window only, not the system setting; the window
            // attributes must be written back below for it to apply.
            layout.screenBrightness = (float) brightness;
            Log.d(TAG, String.format("Setting brightness to: %f", brightness));
            getActivity().getWindow().setAttributes(layout);
        }

        public void setWindowBrightness(int percentage) {
            // Converts a percentage to the 0 to 1 window brightness scale, so 40 becomes 0.4.
            double brightness = percentage / 100f;
            setWindowBrightness(brightness);
        }


        /**
         * Needs the timer page's views, because it drives the wheel, the countdown label and the
         * picker.
         */
        public void startTimer(long timerTotalMillis, Date timerEndDate) {
            // Turn control to full power
            mWheelControl.setPowerOnFull();
            // Read now so the delayed finish step can restore the prompt text once the countdown
            // has ended.
            final String mOrigLabel = getString(R.string.feitlib_timer_label);

            // Cancel existing timers...
            if (mTimer != null) {
                // The timer is static, so this stops any countdown still running, even one started
                // from another fragment instance.
                mTimer.cancel();
            }

            mTimerStartTime = System.currentTimeMillis();
            // Ticks about once a second for timerTotalMillis in total; onFinish then runs once.
            mTimer = new CountDownTimer(timerTotalMillis, 1000) {

                @Override
                public void onTick(long l) {
                    String timerTimeLeft = TimerPicker.getTimerStringFromMillis(l);
                    mCountdownLabel.setText(timerTimeLeft);
                    // The wheel works out its own level from the shared start time and the total
                    // length, not from the remaining time given to onTick.
                    mWheelControl.setByPercentageOfTimeLeft(mTimerStartTime, timerTotalMillis);
                }

                @Override
                public void onFinish() {
                    // Shows zero explicitly, since CountDownTimer may finish without a tick at
                    // exactly zero.
                    String timerTimeLeft = TimerPicker.getTimerStringFromMillis(0);
                    mCountdownLabel.setText(timerTimeLeft);
                    mWheelControl.setByPercentageOfTimeLeft(mTimerStartTime, timerTotalMillis);
                    // Pause on the 0 (instead of clearing out the field)
                    mCountdownLabel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After short delay, return to the timer prompt label
                            mCountdownLabel.setText(mOrigLabel);
                            // Then, kick the power switch
                            mWheelControl.setProgress(0);
                        }
                    }, 1000);
                }
            };

            // Start everything rolling....
            mTimerPicker.hide();
            // The picker is hidden before the countdown begins, so only the label and wheel show
            // progress.
            mTimer.start();
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * One page for each label, so every position has a label.
         */
        public final int NUMBER_OF_PAGES = mControlLabels.length;
        /**
         * All fragments are created up front and kept in this list, so getItem only looks them up.
         */
        public ArrayList<Fragment> mFragments = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            // Position i gets section i + 1, so positions 0 to 6 become sections 1 to 7.
            for (int i = 0; i < NUMBER_OF_PAGES; i++) {
                mFragments.add(PlaceholderFragment.newInstance(i + 1));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        /**
         * Equals NUMBER_OF_PAGES, since the constructor adds exactly one fragment per label.
         */
        @Override
        public int getCount() {
            // Show <x> total pages.
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions beyond the label array get an empty title instead of an exception.
            return position < Arrays.asList(mControlLabels).size() ? mControlLabels[position] : "";
        }
    }

}
