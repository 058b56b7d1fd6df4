package io.dcloud.uniplugin.camera;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int border_clock_container = 0x7f07005c;
        public static int shape_border = 0x7f0702fc;
        public static int shape_title = 0x7f0702fd;
        public static int shape_water_border = 0x7f0702fe;
        public static int shape_white = 0x7f0702ff;
        public static int watermark_controller_deformation = 0x7f070401;
        public static int watermark_controller_delete = 0x7f070402;

        private drawable() {
        }
    }

    public static final class id {
        public static int clockContainerLayout = 0x7f080090;
        public static int keyTextView = 0x7f08014c;
        public static int leftTitleIcon = 0x7f0805de;
        public static int mClickFocusView = 0x7f0805f4;
        public static int mContentContainer = 0x7f0805f5;
        public static int mDateText = 0x7f0805f6;
        public static int mDateWeekLayout = 0x7f0805f7;
        public static int mDividerLine = 0x7f0805f8;
        public static int mFrameLayout = 0x7f0805f9;
        public static int mLayoutParam = 0x7f0805fa;
        public static int mPreviewView = 0x7f0805fb;
        public static int mTimeAreaLayout = 0x7f0805fc;
        public static int mTimeText = 0x7f0805fd;
        public static int mWaterMarkItemList = 0x7f0805fe;
        public static int mWaterMarkLayout = 0x7f0805ff;
        public static int mWaterMarkOnSiteLayout = 0x7f080600;
        public static int mWaterMarkOnSiteTime = 0x7f080601;
        public static int mWaterMarkOnSiteTitle = 0x7f080602;
        public static int mWaterMarkRootView = 0x7f080603;
        public static int mWaterMarkTableList = 0x7f080604;
        public static int mWaterMarkTableTitle = 0x7f080605;
        public static int mWaterMarkTitle = 0x7f080606;
        public static int mWaterMarkTitleBarLayout = 0x7f080607;
        public static int mWeekDayText = 0x7f080608;
        public static int rightTitleIcon = 0x7f080665;
        public static int tvDateWeekday = 0x7f080730;
        public static int tvDigitalClock = 0x7f080731;
        public static int txtTag = 0x7f080756;
        public static int valueTextView = 0x7f080761;

        private id() {
        }
    }

    public static final class layout {
        public static int layout_border = 0x7f0b01ac;
        public static int layout_list_item = 0x7f0b01ad;
        public static int layout_water_mark_digital_clock = 0x7f0b01ae;
        public static int layout_water_mark_on_site = 0x7f0b01af;
        public static int layout_water_mark_project = 0x7f0b01b0;
        public static int layout_water_mark_table = 0x7f0b01b1;
        public static int layout_water_mark_tag = 0x7f0b01b2;
        public static int layout_water_mark_time_location = 0x7f0b01b3;
        public static int main_view = 0x7f0b01b5;
        public static int normal_text_view = 0x7f0b01b7;
        public static int title_text_view = 0x7f0b01d9;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f0022;

        private string() {
        }
    }
}
