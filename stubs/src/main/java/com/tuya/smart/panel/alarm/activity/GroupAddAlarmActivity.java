package com.tuya.smart.panel.alarm.activity;

import unnamed.AddAlarmPresenter;
import unnamed.AddGroupAlarmPresenter;

/**
 * Stand-in for the SDK's timer editor of a group: the same screen, saved through the project's
 * AddGroupAlarmPresenter.
 */
public class GroupAddAlarmActivity extends AlarmSettingActivity {
    @Override
    protected AddAlarmPresenter createPresenter(String taskName) {
        return new AddGroupAlarmPresenter(this, this, wrapper, taskName);
    }
}
