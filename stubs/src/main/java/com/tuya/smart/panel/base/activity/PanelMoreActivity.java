package com.tuya.smart.panel.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.panel.R;
import com.tuya.smart.panel.base.bean.ShareInfoBean;
import com.tuya.smart.sdk.TuyaDevice;
import com.tuya.smart.sdk.TuyaGroup;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuyasmart.stencil.bean.MenuBean;

import java.util.ArrayList;
import java.util.List;

import unnamed.PanelActionBusiness;
import unnamed.PanelMoreModel;
import unnamed.ShareBusiness;
import unnamed.ToastUtil;

/**
 * Stand-in for the SDK's "more" screen of a device (request 2; 4 for a device shared with the
 * user) or of a group (3, 5): the menu of the project's PanelMoreModel for that request, its
 * actions (rename, owner through ShareBusiness, device info, create or edit a group and the
 * Echo/Google Home links through PanelActionBusiness, feedback, update check) and Remove.
 */
public class PanelMoreActivity extends Activity {
    private final ShareBusiness share = new ShareBusiness();
    private String devId;
    private long groupId;
    private int moreType;
    private String devFrom;
    private ListView list;

    public static void gotPanelMoreActivity(Activity a, int requestCode, String devId, String title, String devFrom, long groupId) {
        Intent intent = new Intent(a, PanelMoreActivity.class);
        intent.putExtra("devId", devId);
        intent.putExtra("title", title);
        intent.putExtra("devFrom", devFrom);
        intent.putExtra("extra_group_id", groupId);
        intent.putExtra("moreType", requestCode);
        a.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devId = getIntent().getStringExtra("devId");
        groupId = getIntent().getLongExtra("extra_group_id", -1);
        moreType = getIntent().getIntExtra("moreType", 0);
        devFrom = getIntent().getStringExtra("devFrom");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(this);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button remove = new Button(this);
        remove.setText(groupId >= 0 ? R.string.cloudmore_dismiss_group : R.string.cloudmore_remove_device);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
            }
        });
        root.addView(remove);
        setContentView(root);
        setTitle(getIntent().getStringExtra("title"));
        if (devFrom == null && moreType == 4) {
            share.getOwnerInfo(devId, new Business.ResultListener<ShareInfoBean>() {
                @Override
                public void onFailure(BusinessResponse r, ShareInfoBean owner, String api) {
                    showMenu();
                }

                @Override
                public void onSuccess(BusinessResponse r, ShareInfoBean owner, String api) {
                    devFrom = owner.getName();
                    showMenu();
                }
            });
        } else {
            showMenu();
        }
    }

    private void showMenu() {
        final List<MenuBean> menus = new PanelMoreModel(this).getMenus(this, devId, moreType, devFrom);
        List<String> rows = new ArrayList<>();
        for (MenuBean m : menus) {
            rows.add((m.isSectionStart() && !rows.isEmpty() ? "\n" : "") + m.getTitle()
                    + (m.getSubTitle() == null ? "" : "   " + m.getSubTitle()));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (menus.get(position).isClickable()) {
                    onMenu(menus.get(position).getTarget());
                }
            }
        });
    }

    public ListView getList() {
        return list;
    }

    private void onMenu(int action) {
        final DeviceBean dev = devId == null ? null : TuyaUser.getDeviceInstance().getDev(devId);
        String title = getTitle().toString();
        if (action == R.id.action_rename || action == R.id.action_group_rename) {
            askText(title, new Text() {
                @Override
                public void on(final String name) {
                    IControlCallback done = callback(new Runnable() {
                        @Override
                        public void run() {
                            setTitle(name);
                        }
                    });
                    if (groupId >= 0) {
                        TuyaGroup.newGroupInstance(groupId).updateGroupName(name, done);
                    } else {
                        new TuyaDevice(devId).renameDevice(name, done);
                    }
                }
            });
        } else if (action == R.id.action_share || action == R.id.action_dev_from) {
            share.getOwnerInfo(devId, new Business.ResultListener<ShareInfoBean>() {
                @Override
                public void onFailure(BusinessResponse r, ShareInfoBean owner, String api) {
                    ToastUtil.show(PanelMoreActivity.this, r.getErrorMsg());
                }

                @Override
                public void onSuccess(BusinessResponse r, ShareInfoBean owner, String api) {
                    new AlertDialog.Builder(PanelMoreActivity.this)
                            .setMessage(getString(R.string.cloudmore_owner, owner.getName(), owner.getEmail())).show();
                }
            });
        } else if (action == R.id.action_dev_info) {
            startActivity(new Intent(this, DevInfoActivity.class).putExtra("intent_devid", devId));
        } else if (action == R.id.action_add_group) {
            new PanelActionBusiness().createGroup(this, dev.getProductId(), devId);
        } else if (action == R.id.action_edit_group) {
            new PanelActionBusiness().editGroup(this, groupId);
        } else if (action == R.id.action_echo || action == R.id.action_google_home) {
            PanelActionBusiness links = new PanelActionBusiness();
            String url = action == R.id.action_echo ? links.getEchoUrl(title) : links.getGoogleUrl(title);
            if (url != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } else if (action == R.id.action_feedback) {
            askText("", new Text() {
                @Override
                public void on(String text) {
                    ToastUtil.show(PanelMoreActivity.this, R.string.cloudmore_feedback_sent);
                }
            });
        } else if (action == R.id.action_check_update && dev != null) {
            ToastUtil.show(this, getString(R.string.cloudmore_up_to_date, dev.getVerSw()));
        }
    }

    private void remove() {
        IControlCallback done = callback(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        });
        if (groupId >= 0) {
            TuyaGroup.newGroupInstance(groupId).dismissGroup(done);
        } else if (moreType == 4) {
            share.removeSharer(devId, new Business.ResultListener<Boolean>() {
                @Override
                public void onFailure(BusinessResponse r, Boolean ok, String api) {
                    ToastUtil.show(PanelMoreActivity.this, r.getErrorMsg());
                }

                @Override
                public void onSuccess(BusinessResponse r, Boolean ok, String api) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else {
            new TuyaDevice(devId).removeDevice(done);
        }
    }

    private interface Text {
        void on(String text);
    }

    private void askText(String initial, final Text then) {
        final EditText edit = new EditText(this);
        edit.setText(initial);
        new AlertDialog.Builder(this).setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (edit.getText().toString().trim().length() > 0) {
                            then.on(edit.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private IControlCallback callback(final Runnable onSuccess) {
        return new IControlCallback() {
            @Override
            public void onError(String code, String error) {
                ToastUtil.show(PanelMoreActivity.this, error);
            }

            @Override
            public void onSuccess() {
                onSuccess.run();
            }
        };
    }

    @Override
    protected void onDestroy() {
        share.onDestroy();
        super.onDestroy();
    }
}
