/*
 * Shows an exit confirmation whose title is built from the app's label, with a poster image taken
 * from the ad entry's logo URL. Confirming dismisses the dialog and calls ZenHelper.onGameExit,
 * the finish button only dismisses, and tapping the poster runs the caller's listener. The poster
 * is cached under files/image/ and downloaded when absent, after which the display step runs
 * again.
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
import com.lannoria.platform.update.FileDownload;
import com.lannoria.sdk.R;

import java.io.File;

public class LannoRiaExitDialog extends Dialog {
    Button btnFinish;

    Button btnOkay;

    /** activity */
    Context context;

    AdXmlParser.Entry entry;

    /** 标题文字 */
    TextView tvTitle;


    ImageView ivPoster;

    View.OnClickListener listener;




    /**
     * The listener runs on poster taps and may be null. The entry must be non-null with a logo
     * URL, which is read when the dialog is created.
     */
    public LannoRiaExitDialog(Context context, View.OnClickListener listener, AdXmlParser.Entry entry) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.entry = entry;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);

        // Needs the context to be an Activity; otherwise the cast throws ClassCastException.
        LayoutInflater mInflater = ((Activity)context).getLayoutInflater();
        View mView = mInflater.inflate(R.layout.dialog_game_exit, null);

        // Kept before addContentView, since window features can only be requested before content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Unlike the ad dialog, the width is not tied to the screen; the content wraps in both
        // directions.
        addContentView(mView, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        initView();
    }

    private void initView() {
        // 点击完成后关闭对话框
        findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });


        btnOkay = (Button) findViewById(R.id.btn_okay);
        btnOkay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The dialog is dismissed before ZenHelper.onGameExit runs.
                dismiss();
                new ZenHelper(context).onGameExit();
            }
        });


        ivPoster = (ImageView) findViewById(R.id.iv_poster);
        ivPoster.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A poster tap does not dismiss the dialog; closing is left to the caller's
                // listener or the buttons.
                if(listener != null)
                    listener.onClick(v);
            }
        });

        tvTitle = (TextView) findViewById(R.id.tv_title);
        CharSequence info = context.getApplicationInfo().loadLabel(context.getPackageManager());
        tvTitle.setText("您要退出" + info + "吗");
        refreshPoster();
    }





    /**
     * Uses the same cache-or-download flow as the ad dialog's icon, keyed on the last path segment
     * of entry.logo. A cached file that fails to decode is deleted, and the poster stays empty
     * until the next display.
     */
    private void refreshPoster() {
        String posterUrl =  entry.logo;
        String picName = posterUrl.substring(posterUrl.lastIndexOf("/") + 1);
        String localPath = context.getFilesDir() + "/image/";
        final File localPic = new File(localPath + picName);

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
            // Scaled by screen width over 960, e.g. a 640x360 poster on a 720 px screen becomes
            // 480x270.
            Bitmap scaled = Bitmap.createScaledBitmap(bit, width*disWidth/960, height*disWidth/960, true);
            ivPoster.setImageBitmap(scaled);
        } else {
            download(localPath,  posterUrl,  picName);
        }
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
        // Only the first back press closes the dialog, despite setCancelable(false), and the event
        // is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }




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
                // After a completed download, refreshPoster runs again through the platform
                // handler and now finds the cached file.
                LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        refreshPoster();
                    }
                });
            }
        }, picName);
    }

}
