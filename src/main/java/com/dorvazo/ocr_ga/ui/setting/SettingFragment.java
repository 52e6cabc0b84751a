/*
 * Builds the settings screen and wires each of its buttons: clearing all saved records, contacting
 * support through a chat client or a mail app, entering or viewing a code, and opening the user
 * agreement screen. All wiring happens in onCreateView. The two code buttons check
 * MainActivity.hasP, and while it is false they ask for permissions instead of navigating.
 */
package com.dorvazo.ocr_ga.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.dorvazo.ocr_ga.R;
import com.dorvazo.ocr_ga.activity.InputHyCodeActivity;
import com.dorvazo.ocr_ga.activity.MainActivity;
import com.dorvazo.ocr_ga.activity.MyHyCodeActivity;
import com.dorvazo.ocr_ga.activity.YongHuXy;
import com.dorvazo.ocr_ga.ui.DBUtils;
import com.dorvazo.ocr_ga.utils.PlatformUtil;
import com.dorvazo.ocr_ga.utils.TokenUtils;

public class SettingFragment extends Fragment {

    private SettingViewModel settingViewModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        settingViewModel = ViewModelProviders.of(this).get(SettingViewModel.class);
        View root = inflater.inflate(R.layout.fragment_setting, container, false);

        // Any nonzero TokenUtils.show_zf hides the hum entry, which also makes its click handler
        // below unreachable.
        if(TokenUtils.show_zf != 0){
            root.findViewById(R.id.hum).setVisibility(View.GONE);
        }

        root.findViewById(R.id.clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every saved record through DBUtils; the confirmation toast is shown
                // without checking any result.
                DBUtils.deleteAll(getActivity());
                Toast.makeText(getActivity(),"清除成功",Toast.LENGTH_SHORT).show();
            }
        });

        root.findViewById(R.id.ke_fu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only if the chat client's package is installed does it launch a view intent on
                // the client's own URI scheme; otherwise a long toast asks the user to install it.
                if(PlatformUtil.isInstallApp(getActivity().getApplicationContext(),"com.tencent.mobileqq")){
                    Toast.makeText(getActivity(),"正在打开qq,请稍候...", Toast.LENGTH_SHORT).show();
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789")));
                }else{
                    Toast.makeText(getActivity().getApplicationContext(),"您需要安装QQ客户端!", Toast.LENGTH_LONG).show();
                }
            }
        });

        root.findViewById(R.id.send_but).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; if no app
                    // handles it, startActivity throws and the catch shows a toast instead.
                    Intent intent=new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:support@ocr.example"));
                    startActivity(intent);
                } catch (Throwable e) {
                    Toast.makeText(getActivity(),"该系统暂不支持打开系统邮件", Toast.LENGTH_SHORT).show();
                }
            }
        });

        root.findViewById(R.id.input_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permissions must be granted before the code screen opens; otherwise the request
                // is made and the click ends, so the user has to tap again after granting.
                if(!MainActivity.hasP){
                    MainActivity.askPermissions();
                    return;
                }
                Intent intent = new Intent(getActivity(), InputHyCodeActivity.class);
                SettingFragment.this.startActivityForResult(intent, 1);
            }
        });

        root.findViewById(R.id.hum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MainActivity.hasP){
                    MainActivity.askPermissions();
                    return;
                }
                Intent intent = new Intent(getActivity(), MyHyCodeActivity.class);
                SettingFragment.this.startActivityForResult(intent, 1);
            }
        });

        root.findViewById(R.id.yin_si).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started from the activity and not through startActivityForResult, so this screen
                // returns no result to the fragment.
                Intent intent = new Intent(getActivity(), YongHuXy.class);
                getActivity().startActivity(intent);
            }
        });

        return root;
    }
}
