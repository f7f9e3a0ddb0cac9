/*
 * Builds a popup from one parsed ad entry. The constructor copies the entry's title, summary and
 * tips and turns its first one or two actions into click handlers. onCreate then inflates the
 * layout, sizes the window and fills the views. The icon is read from a cache folder under the
 * app's files directory, and when it is absent it is downloaded and the display step runs again
 * once the download completes.
 */
package com.lannoria.sdk.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.ZenHelper;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.update.FileDownload;
import com.lannoria.platform.update.UpdateHelper;
import com.lannoria.sdk.R;

import java.io.File;
import java.util.List;

public class LannoRiaDialog extends Dialog {
    Button btnCancel;
    Button btnFinish;
    TextView tvContent;
    TextView tvTip;
    TextView tvTitle;
    ImageView ivIcon;

    Button btnOkay;

    /** 如果该变量为真, 显示两个按钮 btnOkay 和 btnCancel, 否则仅显示 btnOkay */
    boolean isTwoButton = false;
    /** activity */
    Context context;

    AdXmlParser.Entry entry;

    /** 标题文字 */
    String title;
    /** 内容文字 */
    String content;
    /** 提示文字 */
    String tip;

    /** 第一按钮上的文字 */
    String btnText1st;

    /** 第二按钮上的文字 */
    String btnText2nd;

    /**
     * Handler for the first action; it is null when that action's type is empty or unrecognized,
     * and btnOkay's wrapper then does nothing.
     */
    View.OnClickListener listener;

    /**
     * Set only when the entry has more than one action; any actions after the second are ignored.
     */
    View.OnClickListener listener2nd;



    public LannoRiaDialog(Context context, AdXmlParser.Entry entry) {
        super(context);
        this.context = context;
        this.entry = entry;
        title = entry.title;
        content = entry.summary;
        tip = entry.tips;

        List<AdXmlParser.Action> actions = entry.actions;
        // Throws IndexOutOfBoundsException on an empty action list, so callers must pass an entry
        // with at least one action.
        AdXmlParser.Action firstAction = actions.get(0);
        btnText1st = firstAction.name;
        listener = createListener(firstAction);

        if(entry.actions.size() > 1){
            isTwoButton = true;
            btnText2nd = actions.get(1).name;
            listener2nd = createListener(actions.get(1));
        }
    }



    /**
     * Maps the action type to a handler. "apk", "browser", "webview" and "redirect" each get their
     * own behavior, and any other or empty type yields null. Only the apk handler dismisses the
     * dialog; the others leave it open.
     */
    private View.OnClickListener createListener(AdXmlParser.Action action) {
        View.OnClickListener listener = null;

        String type = action.type;
        final String uri = action.uri ;

        if(!TextUtils.isEmpty(type)){
            if(type.equals("apk")){
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                        AdHelper.requestAdEntry(entry.id);
                        BaseHelper.showToast("新游戏开始下载, 可以到桌面的消息通知栏查看下载进度。", context);
                        // Takes the text after the last slash, e.g. a uri ending in /games/run.apk
                        // gives run.apk; with no slash, lastIndexOf returns -1 and the whole uri
                        // is used.
                        String apkName = uri.substring(uri.lastIndexOf("/") + 1);

                        UpdateHelper.getInstance().init(context, apkName, uri);
                        // Deletes any earlier run.apk and run_temp.apk (in the example) from the
                        // download directory between init and download().
                        BaseHelper.deleteFile(new File(BaseHelper.getDownloadDirectory() + apkName));
                        BaseHelper.deleteFile(new File(BaseHelper.getDownloadDirectory() + apkName.replace(".apk", "_temp.apk")));
                        UpdateHelper.getInstance().download();
                    }
                }    ;

            }else if(type.equals("browser")){
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only entries whose own type is "download" are reported to AdHelper;
                        // other browser actions just open the link.
                        if("download".equals(entry.type)){
                            AdHelper.requestAdEntry(entry.id);
                        }
                        BaseHelper.gotoBrowsers(uri, context);
                    }
                }    ;

            }else if(type.equals("webview")){
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new ZenHelper(context).showWebView(uri);
                    }
                }    ;

            }
            else if(type.equals("redirect")){
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AdHelper.requestAdEntryWebView(entry.id, context);
                    }
                }    ;

            }
        }

        return listener;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the built-in cancel behavior, so the dialog closes only through its buttons,
        // action handlers or the back handling in onKeyDown.
        setCancelable(false);

        // Requires the constructor's context to be an Activity; any other Context throws
        // ClassCastException here.
        LayoutInflater mInflater = ((Activity)context).getLayoutInflater();
        View mView = mInflater.inflate(R.layout.dialog_game, null);

        // Must stay before addContentView, because Android accepts window feature requests only
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Width is the screen width divided by 1.4, truncated, e.g. 1080 px gives 771 px; height
        // wraps the content.
        addContentView(mView, new RelativeLayout.LayoutParams((int)(width/1.4), LinearLayout.LayoutParams.WRAP_CONTENT));

        initView();
    }

    private void initView() {
        // 隐藏取消按钮
        findViewById(R.id.rel_cancel).setVisibility(View.GONE);

        btnOkay = (Button) findViewById(R.id.btn_okay);
        btnOkay.setText(btnText1st);
        btnOkay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(listener != null){
                    listener.onClick(v);
                }
            }
        });
        // The second action uses the cancel button, which was hidden above and reappears only in
        // this case.
        if(isTwoButton){
            //显示取消按钮
            findViewById(R.id.rel_cancel).setVisibility(View.VISIBLE);
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            btnCancel.setText(btnText2nd);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if(listener2nd != null){
                        listener2nd.onClick(v);
                    }
                }
            });
        }

        // 设置内容
        if (!TextUtils.isEmpty(title)) {
            // Title, content and tip are each set only when non-empty; an empty value leaves the
            // layout's own text.
            tvTitle = (TextView) findViewById(R.id.tv_title);
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            tvContent = (TextView) findViewById(R.id.tv_content);
            tvContent.setText(content);
        }
        if (!TextUtils.isEmpty(tip)) {
            tvTip = (TextView) findViewById(R.id.tv_tips);
            tvTip.setText(tip);
        }

        // 点击完成后关闭对话框
        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        refreshIcon();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     *  按返回键时关闭对话框。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Closes on the first back press only, ignoring key repeats, and consumes the event even
        // though the dialog is not cancelable.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Looks in files/image/ for the last path segment of entry.icon. If the file exists it is
     * shown; otherwise it is downloaded, and the completion callback calls this method again,
     * which then finds the file.
     */
    private void refreshIcon() {
        String iconUrl =  entry.icon;
        String picName = iconUrl.substring(iconUrl.lastIndexOf("/") + 1);
        String localPath = context.getFilesDir() + "/image/";
        final File localPic = new File(localPath + picName );

        if (localPic.exists() && localPic.isFile()) {
            Bitmap bit = BitmapFactory.decodeFile(localPath+picName);
            if (bit == null) { // 缓存的图片已损坏: 删去, 下次显示时重新下载
                localPic.delete();
                return;
            }
            int width = bit.getWidth();
            int height = bit.getHeight();
            DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
            int disWidth = metrics.widthPixels;
            // Scales both sides by screen width over 960, keeping the aspect ratio, e.g. a 120x120
            // icon on a 1080 px screen becomes 135x135.
            Bitmap scaled = Bitmap.createScaledBitmap(bit, width*disWidth/960, height*disWidth/960, true);
            ivIcon.setImageBitmap(scaled);

        } else {
            download(localPath,  iconUrl,  picName);
        }
    }

    /**
     * Points the shared FileDownload instance at path and saves headurl under picName. Progress
     * and failure callbacks are empty, so a failed download leaves the icon blank.
     */
    private void download(String path, final String headurl, final String picName) {

        FileDownload.instance().setDownloadDir(path);
        FileDownload.instance().download(headurl, new FileDownload.IFileDownloadCallback() {

            @Override
            public void onPercentage(int dID, long totalLen, int currLen) {

            }

            @Override
            public void onFailed(int dID, float totalLen, int downloadResult) {

            }

            @Override
            public void onComplete(int dID, String webfilename, String localfullname) {

                // Posts refreshIcon to the platform handler instead of calling it inside the
                // callback.
                LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        refreshIcon();
                    }
                });
            }
        }, picName);
    }

}
