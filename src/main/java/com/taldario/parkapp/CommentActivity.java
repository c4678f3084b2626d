/*
 * Collects a star rating and a written comment and submits them for the poi_id passed in the
 * launching intent. onCreate builds the submit path from the base_url string resource and that id,
 * then wires the back button, submit button, text watcher and rating-bar listener. The watcher and
 * rating listener share the number and commentContent fields and recolor the submit label by one
 * rule: over four characters and at least one whole star. The click handler rechecks that rule
 * before doGet sends the request, and a reply flagged "1" clears the form and closes the screen.
 */
package com.taldario.parkapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.taldario.act.BaseActivity;
import com.taldario.util.OnCallBack;

import framework.util.DdUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 点评界面
 */
public class CommentActivity extends BaseActivity {


    private EditText editText;
    private ImageView imageView;
    private TextView submitButton,levelText;
    private RatingBar ratingBar;
    private String submitLabel, commentContent;

    /**
     * Whole-star rating, truncated from the bar's float so 3.5 becomes 3, and written by the text
     * watcher, the rating listener and the submit click.
     */
    private int number;
    private String result;

    private String id;
    private String base_url;
    /**
     * Submit endpoint that already carries poi_id as its first query parameter, so doGet appends
     * the rest with &.
     */
    private String path;


    private LinearLayout linerlayou_3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.park_dianping);

        try {
            // A missing extra leaves id null, and the concatenation below then writes the text
            // null into the query.
            id = getIntent().getStringExtra("id");
            base_url = getString(R.string.base_url);
            // Any exception in this block is only printed, which leaves path null.
            path = base_url + "/comment/save_comment_info.do?poi_id=" + id;
        } catch (Exception e) {
            e.printStackTrace();
        }


        //找到阴影布局，并且对该view关闭硬件加速，改用软件绘制
        linerlayou_3 = findViewById(R.id.linerlayou_3);
        linerlayou_3.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        imageView = findViewById(R.id.image_back);
        imageView.setOnClickListener(new BackClickListener());

//       发布按钮的点击事件
        submitButton = findViewById(R.id.textView_6);
        submitButton.setOnClickListener(new ClickListener());


        /**
         * 文本填写框
         */
        editText = findViewById(R.id.editText);
        // Registered before ratingBar is looked up below, but the callback only runs on later
        // edits, by which time ratingBar is set.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                submitLabel = submitButton.getText().toString();
                commentContent = editText.getText().toString();

                Log.i("输出长度===》", commentContent.length() + "");


                number = (int) ratingBar.getRating();

                Log.i("字符串number输出的是什么？", ratingBar.getRating() + "");
                Log.i("整数number输出的是什么？", number + "");

                //绿色按钮
                if (commentContent.length() > 4 && number > 0 ) {

                    aq.id(submitButton).textColorId(R.color.green);
                    submitButton.setClickable(true);


                    //灰色按钮
                } else {

                    submitButton.setClickable(false);
                    submitButton.setTextColor(Color.GRAY);

                }
                submitButton.setClickable(true);


            }
        });

        /**
         *  差 一般 好 很好 非常好
         */

        levelText = findViewById(R.id.textView_8);

        ratingBar = findViewById(R.id.app_ratingbar);
        ratingBar.setOnRatingBarChangeListener(new OnRatingBarChange());

    }

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // REORDER_TO_FRONT brings an existing ParkDetailActivity in this task forward instead
            // of stacking a new copy, and finish then drops this screen.
            Intent intent = new Intent(mthis, ParkDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            commentContent = editText.getText().toString();

            number = (int) ratingBar.getRating();

            // The button is left clickable whatever the input, so this check alone decides whether
            // a request is sent.
            if (commentContent.length() > 4 && number > 0 ) {

                doGet(path, number, commentContent);
                Log.i("在senget方法输出的是什么？=》》", number + "");


                //提交评论内容不符合的提示信息
            } else {

                // Messages are picked in order: missing rating first, then empty text, then text
                // of one to four characters, so rating 3 with "abc" gives the third.
                if (number < 1) {

                    Log.i("在方法输出的是什么？=》》", number + "");

                    Toast.makeText(mthis, "您还没有选择评星条", Toast.LENGTH_SHORT).show();

                } else if (commentContent.equals("")) {

                    Toast.makeText(mthis, "您还没有输入点评内容", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mthis, "您输入字符长度小于5", Toast.LENGTH_SHORT).show();
                }

            }

        }
    }

    /**
     * 评星条改变的时候监听
     */
    class OnRatingBarChange implements RatingBar.OnRatingBarChangeListener {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating,
                                    boolean fromUser) {

            commentContent = editText.getText().toString();
            // Truncation maps 4.5 to 4 and a cleared bar to 0, which selects the case below.
            number = (int) rating;
            // This local result shadows the field of the same name, which this listener leaves
            // untouched.
            String result;


            // Cases 1 to 5 set the level label and turn the button green only if the text has over
            // four characters, since a star is already chosen. Case 0 clears the label and grays
            // the button, and any other value matches no case and changes nothing.
            switch (number) {
                case 1:
                    result = "差";
                    levelText.setText(result);

                    if (commentContent.length() > 4){
                        aq.id(submitButton).textColorId(R.color.green);
                    }else {
                        submitButton.setTextColor(Color.GRAY);
                    }
                    break;
                case 2:
                    result = "一般";
                    levelText.setText(result);

                    if (commentContent.length() > 4){
                        aq.id(submitButton).textColorId(R.color.green);
                    }else {
                        submitButton.setTextColor(Color.GRAY);
                    }
                    break;
                case 3:
                    result = "好";
                    levelText.setText(result);

                    if (commentContent.length() > 4){
                        aq.id(submitButton).textColorId(R.color.green);
                    }else {
                        submitButton.setTextColor(Color.GRAY);
                    }
                    break;

                case 4:
                    result = "很好";
                    levelText.setText(result);
                    Log.i("选中4的时候", "" + result);

                    if (commentContent.length() > 4){
                        aq.id(submitButton).textColorId(R.color.green);
                    }else {
                        submitButton.setTextColor(Color.GRAY);
                    }

                    break;

                case 5:
                    result = "非常好";
                    levelText.setText(result);

                    if (commentContent.length() > 4){
                        Log.i("选中5的时候", "" + result);
                        aq.id(submitButton).textColorId(R.color.green);
                    }else {
                        submitButton.setTextColor(Color.GRAY);
                    }
                    break;
                case 0:
                    result = "";
                    levelText.setText(result);
                    submitButton.setTextColor(Color.GRAY);

                    break;


            }

        }

    }

    public void doGet(String url, final int starLevel, final String content) {

        // path already holds ?poi_id=, so both values follow with &, and the content is
        // URI-encoded so spaces and & stay inside the value: level 4 with "a b" appends
        // &comment_star_level_type=4&comment_content=a%20b.
        url += "&comment_star_level_type=" + starLevel + "&comment_content=" + Uri.encode(content);
        // Only onGetFinish acts on the reply; onGetBinError and onGet have empty bodies.
        DdUtil.getJson(mthis, url,
                DdUtil.LoadingType.SYSTEMLOADING, new OnCallBack() {
                    @Override
                    public void onGetBinError(String errorInfo) {
                    }

                    @Override
                    public void onGet(int callBackId) {
                    }

                    @Override
                    public void onGetFinish(String url, JSONObject json, AjaxStatus status) {
                        //获取信息
                        HashMap<String, Object> infomap = DdUtil.getInfoMap(json);
                        String message;
                        // A flag of "1" counts as success, so the form is reset and the screen
                        // closed; any other flag only shows the reason text.
                        if (DdUtil.getStr(infomap.get("flag")).equals("1")) {

                            message = DdUtil.getStr(infomap.get("reason"));

                            levelText.setText("");  //差评还是中评还是.。。。。
                            editText.setText(""); //内容清除
                            ratingBar.setRating(0); //评星条条回去

                            Log.i("输出长度===》", commentContent.length() + "");
                            //评论成功
                            Toast.makeText(mthis, message, Toast.LENGTH_SHORT).show();

                            Log.d("成功提交数据==》：", message);

                            finish();
                        } else {

                            message = DdUtil.getStr(infomap.get("reason"));
                            Toast.makeText(mthis, message, Toast.LENGTH_SHORT).show();
                            Log.d("提交数据失败==》：", message);

                            Log.i("输出长度===》", commentContent.length() + "");
                        }


                    }
                });


    }

    /**
     * Launch helper that passes the id under the "id" extra, which onCreate reads to build path.
     */
    public static void start(Context context, String id) {
        Intent intent = new Intent(context, CommentActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

}
