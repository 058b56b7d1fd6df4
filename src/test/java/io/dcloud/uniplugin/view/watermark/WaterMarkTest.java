/*
 * Drives each watermark view under Robolectric as the camera does: it is added to a RelativeLayout
 * through WaterMarkUtil, given JSON options through updateData, and checked after the main looper
 * has run. The tests cover what each kind shows, where it aligns, how a second update replaces the
 * first, how accelerometer readings turn and move a panel, and how the laid-out layout is drawn
 * onto a photo. setUp clears the shared view that four kinds keep, turns auto-rotate on and
 * registers an accelerometer before any watermark is built.
 */
package io.dcloud.uniplugin.view.watermark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;

import io.dcloud.uniplugin.BaseCamera;
import io.dcloud.uniplugin.camera.R;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.view.watermark.digitalclock.WaterMark4DigitalClock;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.onsite.WaterMark4OnSite;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Each watermark placed as the camera places it: into a RelativeLayout, then updateData.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterMarkTest {
    /**
     * Fully set up, so views added to it are attached to a window and get measured and laid out.
     */
    private Activity activity;
    private RelativeLayout layout;
    private Sensor accelerometer;
    /**
     * Used to convert the dp sizes in the options into the pixel values the assertions expect.
     */
    private float density;

    @Before
    public void setUp() throws Exception {
        // The shared kinds keep one view per process; each test starts with new ones.
        for (Class<?> kind : new Class<?>[]{WaterMark4Project.class, WaterMark4Table.class,
                WaterMark4OnSite.class, WaterMark4DigitalClock.class}) {
            // setAccessible lets the test write the field whatever its access. The null target
            // works because the field is static.
            Field instance = kind.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A static flag, so each test starts with it on. The test that needs it off turns it off
        // itself.
        BaseCamera.isAutoRotate = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before any watermark is built, so anything that looks for an accelerometer
        // can find this one, and turn() sends its readings through it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(accelerometer);
        layout = new RelativeLayout(activity);
        // Making the layout the content view means its children are measured and laid out when the
        // looper idles.
        activity.setContentView(layout);
        density = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the watermark itself, so a test can build, show and keep it in one expression.
     */
    private <T extends BaseWaterMark> T show(T waterMark, String options) {
        WaterMarkUtil.addViewToSurfaceView(layout, waterMark);
        ((WaterMarkCallBack) waterMark).updateData(JSON.parseObject(options));
        // Idling runs the pending layout passes and posted work, so sizes and texts are final
        // before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        return waterMark;
    }

    /**
     * Builds a solid-colour PNG as a data URI, the form the base64 option takes in these tests.
     */
    private static String png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 on one line, so no newline lands inside the JSON string.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The two given alignment rules are set, and no other of the six. */
    private static void assertRules(View view, int horizontal, int vertical) {
        // getRules is indexed by rule constant, with RelativeLayout.TRUE for a set rule and 0 for
        // an unset one. Checking all six catches a rule left over from an earlier placement.
        int[] rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
        for (int rule : new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_BOTTOM}) {
            assertEquals(rule == horizontal || rule == vertical ? RelativeLayout.TRUE : 0, rules[rule]);
        }
    }

    /**
     * Sends one reading with the given x and y and a z of 0, then idles the looper so the views
     * can apply any turn or move.
     */
    private void turn(float x, float y) {
        shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, 0}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void projectShowsTitleIconAndRows() {
        // The icon is 8x8 pixels, but the options ask for a width of 20 and the right side. Only
        // the right icon is expected to show, and at 20 dp.
        WaterMark4Project project = show(WaterMark4Project.newInstance(activity),
                "{title:'城南道路改造工程',icon:{base64:'" + png(8, 8, Color.BLUE) + "',width:20,position:'right'},"
                        + "content:[{key:'施工单位',value:'第一工程队'},{key:'',value:'质量检查',align:'center'}]}");
        assertEquals("城南道路改造工程", text(project, R.id.mWaterMarkTitle));
        assertEquals(View.GONE, project.findViewById(R.id.leftTitleIcon).getVisibility());
        ImageView icon = project.findViewById(R.id.rightTitleIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals((int) (20 * density), icon.getLayoutParams().width);

        RecyclerView rows = project.findViewById(R.id.mWaterMarkItemList);
        assertEquals(2, rows.getChildCount());
        // The key gets ": " appended, while an empty key stays empty instead of becoming ": ".
        assertEquals("施工单位: ", text(rows.getChildAt(0), R.id.keyTextView));
        assertEquals("第一工程队", text(rows.getChildAt(0), R.id.valueTextView));
        // Only the horizontal bits are compared. A row with no align is expected to be
        // left-aligned, and align center to give the full Gravity.CENTER.
        assertEquals(Gravity.LEFT, ((TextView) rows.getChildAt(0).findViewById(R.id.valueTextView)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("", text(rows.getChildAt(1), R.id.keyTextView));
        assertEquals(Gravity.CENTER, ((TextView) rows.getChildAt(1).findViewById(R.id.valueTextView)).getGravity());

        // Without title and icon the bar goes; a later title brings it back.
        View titleBar = project.findViewById(R.id.mWaterMarkTitleBarLayout);
        project.updateData(JSON.parseObject("{content:[]}"));
        assertEquals(View.GONE, titleBar.getVisibility());
        project.updateData(JSON.parseObject("{title:'二期',content:[]}"));
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        // The title view must become visible again too, not just its bar.
        assertEquals(View.VISIBLE, project.findViewById(R.id.mWaterMarkTitle).getVisibility());
    }

    @Test
    public void tableShowsHeadAndCells() {
        WaterMark4Table table = show(WaterMark4Table.newInstance(activity),
                "{tableHead:['项目','数量','状态'],tableData:[['钢筋','12','合格'],['水泥','30','待检']]}");
        LinearLayout head = table.findViewById(R.id.mWaterMarkTableTitle);
        assertEquals(3, head.getChildCount());
        assertEquals("数量", ((TextView) head.getChildAt(1)).getText().toString());
        LinearLayout list = table.findViewById(R.id.mWaterMarkTableList);
        assertEquals(2, list.getChildCount());
        // Each row is a LinearLayout of cell TextViews, so child 2 of row 1 is the last cell of
        // the second row.
        assertEquals("待检", ((TextView) ((LinearLayout) list.getChildAt(1)).getChildAt(2)).getText().toString());

        // A later update with more columns and rows, then with fewer, shows just its own.
        table.updateData(JSON.parseObject("{tableHead:['a','b','c','d'],tableData:[['1','2','3','4'],['5','6','7','8'],['9','10','11','12']]}"));
        assertEquals(4, head.getChildCount());
        assertEquals("d", ((TextView) head.getChildAt(3)).getText().toString());
        assertEquals(3, list.getChildCount());
        assertEquals("12", ((TextView) ((LinearLayout) list.getChildAt(2)).getChildAt(3)).getText().toString());
        table.updateData(JSON.parseObject("{tableHead:['a'],tableData:[['1']]}"));
        assertEquals(1, head.getChildCount());
        assertEquals(1, list.getChildCount());
        // The one remaining row also holds a single cell, so no cells from the four-column rows
        // remain.
        assertEquals(1, ((LinearLayout) list.getChildAt(0)).getChildCount());
    }

    @Test
    public void tableRoundsOnlyTheFlaggedBottomCorner() {
        WaterMark4Table table = show(WaterMark4Table.newInstance(activity),
                "{tableHead:['a'],tableData:[['b'],['c']],corner:10,cornerLeftBottom:1,cornerRightBottom:0}");
        // The corner value is in dp, so 10 times density gives each radius in pixels.
        float c = 10 * density;
        // Pairs run top-left, top-right, bottom-right, bottom-left.
        assertArrayEquals(new float[]{c, c, c, c, 0, 0, c, c},
                ((GradientDrawable) table.findViewById(R.id.mWaterMarkLayout).getBackground()).getCornerRadii(), 0);
        // The outer background keeps both top corners rounded. Of the bottom two, only the left
        // one, flagged 1, is rounded, and the right one, flagged 0, stays square.
        LinearLayout list = table.findViewById(R.id.mWaterMarkTableList);
        // The last row, child 1, carries only that bottom-left radius, the same as the outer
        // corner it sits in.
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 0, c, c}, ((GradientDrawable) list.getChildAt(1).getBackground()).getCornerRadii(), 0);
    }

    @Test
    public void tagShowsHtmlTextAtItsMargins() {
        // The text is read as HTML: the tags are dropped, &amp; becomes &, and the bold tag
        // becomes a StyleSpan over the first three characters.
        WaterMark4Tag tag = show(new WaterMark4Tag(activity), "{text:'<b>已验收</b> A&amp;B',x:20,y:40}");
        TextView txtTag = tag.findViewById(R.id.txtTag);
        assertEquals("已验收 A&B", txtTag.getText().toString());
        assertEquals(1, ((Spanned) txtTag.getText()).getSpans(0, 3, StyleSpan.class).length);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) txtTag.getLayoutParams();
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
    }

    @Test
    public void imageShowsTheDecodedPictureAtItsSize() {
        // A 30x20 picture is asked for at 60x40 dp, with a radius of 6 on the top-right corner
        // alone and an alpha of 50.
        WaterMark4Image image = show(new WaterMark4Image(activity), "{base64:'" + png(30, 20, Color.RED) + "',width:60,height:40,corner:6,cornerRightTop:1,alpha:50}");
        ImageView icon = image.findViewWithTag("iconView");
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // The bitmap keeps its own 30x20 pixels. The requested size is applied to the view's
        // layout params instead.
        assertEquals(30, shown.getWidth());
        assertEquals(20, shown.getHeight());
        // Only the flagged corner is rounded, and the picture is drawn half transparent.
        assertEquals(0, Color.alpha(shown.getPixel(29, 0)));
        assertEquals(Color.RED & 0xffffff, shown.getPixel(0, 0) & 0xffffff);
        // With an alpha of 50, the centre pixel's alpha is expected near 255 - 127 = 128, within
        // 2, which is half transparent.
        assertEquals(255 - 127, Color.alpha(shown.getPixel(15, 10)), 2);
        assertEquals((int) (60 * density), icon.getLayoutParams().width);
        // The watermark itself is expected to be 4 pixels taller than the picture's 40 dp.
        assertEquals((int) (40 * density) + 4, image.getLayoutParams().height);

        // A second update without a size shows the picture at its own size.
        image.updateData(JSON.parseObject("{base64:'" + png(30, 20, Color.RED) + "'}"));
        // The new size only shows after a layout pass, hence this extra idle.
        shadowOf(Looper.getMainLooper()).idle();
        // With no width and height given, the laid-out view takes the picture's own 30x20 pixels.
        assertEquals(30, icon.getWidth());
        assertEquals(20, icon.getHeight());
    }

    @Test
    public void onSiteShowsTitleTimeAndFilledContentLines() {
        WaterMark4OnSite onSite = show(WaterMark4OnSite.newInstance(activity),
                "{title:'现场拍照',content:[{key:'地点：',value:'3号楼'},{key:'备注：',value:''},{value:'已复核'}]}");
        assertEquals("现场拍照", text(onSite, R.id.mWaterMarkOnSiteTitle));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Calendar.getInstance().getTime());
        // Only the label, today's date and the start of the weekday are compared, because the time
        // that follows keeps changing.
        assertTrue(text(onSite, R.id.mWaterMarkOnSiteTime).startsWith("时间:" + today + " 星期"));
        LinearLayout content = onSite.findViewById(R.id.mContentContainer);
        // Three entries give only two lines: the entry whose value is empty is left out, and the
        // one with no key shows its value alone.
        assertEquals(2, content.getChildCount());
        // The key and value are joined with nothing between them, so the colon comes from the key
        // itself.
        assertEquals("地点：3号楼", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("已复核", ((TextView) content.getChildAt(1)).getText().toString());
    }

    @Test
    public void digitalClockShowsDateWeekdayAndTimeWithOrWithoutSeconds() {
        WaterMark4DigitalClock clock = show(WaterMark4DigitalClock.newInstance(activity), "{showSeconds:1,content:[{key:'天气：',value:'晴'}]}");
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes a
        // seven-name array that starts at Sunday.
        String weekday = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"}[now.get(Calendar.DAY_OF_WEEK) - 1];
        assertEquals(new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(now.getTime()) + " " + weekday, text(clock, R.id.tvDateWeekday));
        // showSeconds 1 gives hh:mm:ss. The time itself changes, so only its shape is matched.
        assertTrue(text(clock, R.id.tvDigitalClock).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("天气：晴", ((TextView) ((LinearLayout) clock.findViewById(R.id.mContentContainer)).getChildAt(0)).getText().toString());

        // The second update turns seconds off and sets a date pattern. startsWith leaves the
        // weekday after the date unchecked.
        clock.updateData(JSON.parseObject("{showSeconds:0,dateFormat:'yyyy-MM-dd'}"));
        assertTrue(text(clock, R.id.tvDigitalClock).matches("\\d\\d:\\d\\d"));
        assertTrue(text(clock, R.id.tvDateWeekday).startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now.getTime())));
    }

    @Test
    public void eachKindAlignsToTheConfiguredOrDefaultSides() {
        // offsetLeft 7 is expected back as a left margin of 7.
        WaterMark4Project project = show(WaterMark4Project.newInstance(activity), "{content:[],positionHorizontal:'center',positionVertical:'bottom',offsetLeft:7}");
        assertRules(project, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM);
        assertEquals(7, ((RelativeLayout.LayoutParams) project.getLayoutParams()).leftMargin);
        assertRules(show(WaterMark4Table.newInstance(activity), "{tableHead:['a'],tableData:[['b']],positionHorizontal:'right',positionVertical:'top'}"),
                RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP);
        assertRules(show(new WaterMark4Image(activity), "{base64:'" + png(4, 4, Color.RED) + "',positionHorizontal:'left',positionVertical:'center'}"),
                RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL);
        // With no position options, the on-site kind defaults to left and bottom.
        assertRules(show(WaterMark4OnSite.newInstance(activity), "{title:'x'}"),
                RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Unknown values fall back to the clock's default of right and top.
        assertRules(show(WaterMark4DigitalClock.newInstance(activity), "{positionHorizontal:'?',positionVertical:'?'}"),
                RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP);
    }

    @Test
    public void aSecondUpdateMovesEachKindToItsNewSides() {
        // Each string ends the JSON object, so each kind puts its own fields in front of it.
        String first = "positionHorizontal:'left',positionVertical:'top'}";
        String second = "positionHorizontal:'right',positionVertical:'bottom'}";
        WaterMark4Project project = show(WaterMark4Project.newInstance(activity), "{content:[]," + first);
        // The second update must drop the old left and top rules. assertRules fails if either one
        // remains.
        project.updateData(JSON.parseObject("{content:[]," + second));
        assertRules(project, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
        String rows = "{tableHead:['a'],tableData:[['b']],";
        WaterMark4Table table = show(WaterMark4Table.newInstance(activity), rows + first);
        table.updateData(JSON.parseObject(rows + second));
        assertRules(table, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
        WaterMark4OnSite onSite = show(WaterMark4OnSite.newInstance(activity), "{title:'x'," + first);
        onSite.updateData(JSON.parseObject("{title:'x'," + second));
        assertRules(onSite, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    @Test
    public void linearLayoutBasePanelTurnsWithTheDevice() {
        View panel = new View(activity);
        // The subclass only supplies a plain panel view, so any rotation seen comes from the base
        // class.
        layout.addView(new BaseWaterMarkLinearLayout(activity) {
            @Override
            protected View getWaterMarkPanelView() {
                return panel;
            }
        });
        // A reading of -9.8 on x and 0 on y is expected to turn the panel to 270 degrees.
        turn(-9.8f, 0);
        assertEquals(270f, panel.getRotation(), 0);
    }

    @Test
    public void turningTheDeviceMovesAndRotatesThePanel() throws Exception {
        WaterMark4OnSite onSite = show(WaterMark4OnSite.newInstance(activity), "{title:'x',positionHorizontal:'left',positionVertical:'top'}");
        // The same reading turns a placed watermark to 270 degrees and moves it from left-top to
        // right-bottom.
        turn(-9.8f, 0);
        assertEquals(270f, onSite.getRotation(), 0);
        assertRules(onSite, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The second reading is sent only after a 310 ms pause, and the test expects that reading
        // to take effect.
        Thread.sleep(310);
        // A reading of -9.8 on y turns the watermark to 180 degrees, keeping the right side but
        // moving it back to the top.
        turn(0, -9.8f);
        assertEquals(180f, onSite.getRotation(), 0);
        assertRules(onSite, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP);
    }

    @Test
    public void panelStaysWhenAutoRotateIsOff() {
        // With the flag off, the same reading must leave the rotation at 0 and the left-top rules
        // unchanged.
        BaseCamera.isAutoRotate = false;
        WaterMark4OnSite onSite = show(WaterMark4OnSite.newInstance(activity), "{title:'x',positionHorizontal:'left',positionVertical:'top'}");
        turn(-9.8f, 0);
        assertEquals(0f, onSite.getRotation(), 0);
        assertRules(onSite, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP);
    }

    @Test
    public void mergeDrawsTheWatermarkOntoThePhoto() {
        // A red background with alpha 0 is expected to come out as solid red on the photo, so
        // alpha 0 here means no transparency.
        WaterMark4Tag tag = show(new WaterMark4Tag(activity), "{text:'TAG',bgColor:'#FF0000',alpha:0,fontSize:30}");
        View txtTag = tag.findViewById(R.id.txtTag);
        // The photo is twice the layout's size each way, so the merge must draw the layout scaled
        // up by 2.
        Bitmap photo = Bitmap.createBitmap(layout.getWidth() * 2, layout.getHeight() * 2, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        ImageUtil.mergeWaterMark2Photo(photo, layout);
        // At scale 2, photo point (2, tag height) maps back to the tag's left edge, halfway down,
        // and is expected to be red. The bottom-right pixel, away from the watermark, must stay
        // grey.
        assertEquals(Color.RED, photo.getPixel(2, txtTag.getHeight()));
        assertEquals(Color.GRAY, photo.getPixel(photo.getWidth() - 1, photo.getHeight() - 1));
    }
}
