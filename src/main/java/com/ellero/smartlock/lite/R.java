package com.ellero.smartlock.lite;

public final class R {
    public static final class anim {
        public static final int approved=0x7f040000;
        public static final int fade=0x7f040001;
        public static final int layout_bottom_to_top_slide=0x7f040002;
        public static final int layout_random_fade=0x7f040003;
        public static final int pop=0x7f040004;
        public static final int slide_right=0x7f040005;
        public static final int wave_scale=0x7f040006;
    }
    public static final class array {
        public static final int entries_list_notification_type=0x7f070000;
        public static final int entries_list_orientation=0x7f070002;
        public static final int entryvalues_list_notification_type=0x7f070001;
        public static final int entryvalues_list_orientation=0x7f070003;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010001;
        public static final int icon=0x7f010000;
        public static final int keywords=0x7f010004;
        public static final int primaryTextColor=0x7f010002;
        public static final int refreshInterval=0x7f010005;
        public static final int secondaryTextColor=0x7f010003;
    }
    public static final class color {
        public static final int ad_background=0x7f080003;
        public static final int black=0x7f080000;
        public static final int candidate_other=0x7f080004;
        public static final int footer=0x7f080005;
        public static final int red=0x7f080001;
        public static final int white=0x7f080002;
    }
    public static final class drawable {
        public static final int divider=0x7f020000;
        public static final int footer=0x7f020001;
        public static final int ic_launcher_marketplace=0x7f020002;
        public static final int ic_menu_add=0x7f020003;
        public static final int ic_menu_mark=0x7f020004;
        public static final int ic_menu_preferences=0x7f020005;
        public static final int ic_menu_search=0x7f020006;
        public static final int ic_menu_send=0x7f020007;
        public static final int ic_menu_sort_alphabetically=0x7f020008;
        public static final int ic_menu_view=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int icon_org=0x7f02000b;
        public static final int smartlock_approved=0x7f02000c;
        public static final int smartlock_disabled=0x7f02000d;
        public static final int smartlock_enabled=0x7f02000e;
        public static final int smartlock_icon=0x7f02000f;
        public static final int smartlock_list_white_c=0x7f020010;
        public static final int smartlock_list_white_n=0x7f020011;
        public static final int smartlock_list_white_s=0x7f020012;
        public static final int smartlock_status=0x7f020013;
        public static final int smartlock_status_black_c=0x7f020014;
        public static final int smartlock_status_black_n=0x7f020015;
        public static final int smartlock_status_black_s=0x7f020016;
        public static final int smartlock_status_red=0x7f020017;
        public static final int smartlock_status_red_c=0x7f020018;
        public static final int smartlock_status_red_n=0x7f020019;
        public static final int smartlock_status_red_s=0x7f02001a;
        public static final int smartlock_status_white_s=0x7f02001b;
    }
    public static final class id {
        public static final int FrameLayout00=0x7f0b0023;
        public static final int FrameLayout01=0x7f0b000c;
        public static final int GridView01=0x7f0b000a;
        public static final int ImageView02=0x7f0b001e;
        public static final int LinearLayout01=0x7f0b0008;
        public static final int Relative2=0x7f0b001c;
        public static final int ScrollView01=0x7f0b002f;
        public static final int TextView01=0x7f0b0030;
        public static final int TextView02=0x7f0b0032;
        public static final int TextView03=0x7f0b0031;
        public static final int checkboximage=0x7f0b0002;
        public static final int dont_show_again=0x7f0b0011;
        public static final int empty=0x7f0b000b;
        public static final int enable=0x7f0b000e;
        public static final int header=0x7f0b0018;
        public static final int icon=0x7f0b0000;
        public static final int instuctions=0x7f0b0025;
        public static final int layout_root=0x7f0b000f;
        public static final int left_icon=0x7f0b0013;
        public static final int left_text=0x7f0b0005;
        public static final int lockType=0x7f0b0026;
        public static final int num1=0x7f0b0019;
        public static final int num2=0x7f0b001a;
        public static final int num3=0x7f0b001b;
        public static final int num4=0x7f0b001d;
        public static final int num5=0x7f0b001f;
        public static final int num6=0x7f0b0020;
        public static final int num7=0x7f0b0021;
        public static final int num8=0x7f0b0022;
        public static final int progress_circular=0x7f0b0014;
        public static final int progress_circulr=0x7f0b0007;
        public static final int progress_horizontal=0x7f0b0015;
        public static final int right_icon=0x7f0b0016;
        public static final int right_text=0x7f0b0006;
        public static final int right_title=0x7f0b0017;
        public static final int screen=0x7f0b0004;
        public static final int search_box=0x7f0b0003;
        public static final int settings=0x7f0b002e;
        public static final int spacer=0x7f0b0009;
        public static final int status=0x7f0b000d;
        public static final int text=0x7f0b0010;
        public static final int text1=0x7f0b0001;
        public static final int title_container=0x7f0b0012;
        public static final int typeChildLock=0x7f0b0027;
        public static final int typeChildLockHelp=0x7f0b002b;
        public static final int typeClassicHelp=0x7f0b002c;
        public static final int typeClassicLock=0x7f0b0028;
        public static final int typeNoLock=0x7f0b0029;
        public static final int typeNoLockHelp=0x7f0b002d;
        public static final int typeOff=0x7f0b002a;
        public static final int widget_button=0x7f0b0033;
        public static final int youtube=0x7f0b0024;
    }
    public static final class layout {
        public static final int app_item=0x7f030000;
        public static final int app_item_grid=0x7f030001;
        public static final int app_list=0x7f030002;
        public static final int app_list_grid=0x7f030003;
        public static final int app_list_title=0x7f030004;
        public static final int approved=0x7f030005;
        public static final int custom_dialog=0x7f030006;
        public static final int custom_dialog_evo=0x7f030007;
        public static final int custom_title_1=0x7f030008;
        public static final int instructions=0x7f030009;
        public static final int preference_icon=0x7f03000a;
        public static final int simple_list_item_multiple_choice=0x7f03000b;
        public static final int smart_lock_controller=0x7f03000c;
        public static final int why=0x7f03000d;
        public static final int widget=0x7f03000e;
    }
    public static final class raw {
        public static final int pop=0x7f060000;
        public static final int pop1=0x7f060001;
        public static final int pop2=0x7f060002;
        public static final int pop3=0x7f060003;
        public static final int ringer=0x7f060004;
    }
    public static final class string {
        public static final int ApprovedTask=0x7f090020;
        public static final int access_died=0x7f090013;
        public static final int app_label=0x7f090002;
        public static final int app_list_first_run=0x7f090007;
        public static final int application_privacy=0x7f090019;
        public static final int application_smart_locked=0x7f090011;
        public static final int approved_affinity=0x7f090000;
        public static final int approved_empty_list=0x7f090008;
        public static final int approved_launcher_empty_list=0x7f090021;
        public static final int approved_list=0x7f090015;
        public static final int approved_locked=0x7f090023;
        public static final int approved_name=0x7f090005;
        public static final int approved_name_refresh=0x7f090006;
        public static final int approved_unlocked=0x7f090022;
        public static final int backup_not_ready=0x7f090032;
        public static final int controller_affinity=0x7f090001;
        public static final int description=0x7f090003;
        public static final int disengaged=0x7f09000e;
        public static final int engaged=0x7f09000d;
        public static final int engaged_details=0x7f09000f;
        public static final int eula_accept=0x7f09001a;
        public static final int eula_refuse=0x7f09001b;
        public static final int eula_title=0x7f09001c;
        public static final int evo_check_description=0x7f090025;
        public static final int help=0x7f090024;
        public static final int home_screen_service=0x7f090018;
        public static final int later=0x7f090017;
        public static final int local_service_started=0x7f090009;
        public static final int local_service_stopped=0x7f09000a;
        public static final int lock_on_details=0x7f090010;
        public static final int lock_status_bar=0x7f090028;
        public static final int lock_status_bar_summary=0x7f090029;
        public static final int moto_blur_check_description=0x7f090026;
        public static final int no=0x7f09001f;
        public static final int notification_summary=0x7f09002a;
        public static final int orientation_dialog_title=0x7f090031;
        public static final int orientation_summary=0x7f090030;
        public static final int orientation_title=0x7f09002f;
        public static final int reengaged=0x7f090012;
        public static final int refresh=0x7f090004;
        public static final int special_cat=0x7f09002b;
        public static final int start_lock_service=0x7f09000b;
        public static final int status_bar=0x7f090027;
        public static final int stop_lock_service=0x7f09000c;
        public static final int sync_summary=0x7f09002e;
        public static final int sync_title=0x7f09002d;
        public static final int sync_title_alert=0x7f09002c;
        public static final int welcome=0x7f09001d;
        public static final int welcome_title=0x7f09001e;
        public static final int why=0x7f090016;
        public static final int youtube=0x7f090014;
    }
    public static final class style {
        public static final int NoWindow=0x7f0a0000;
    }
    public static final class styleable {
        public static final int IconPreferenceScreen_icon=0;
        public static final int com_admob_android_ads_AdView_backgroundColor=0;
        public static final int com_admob_android_ads_AdView_keywords=3;
        public static final int com_admob_android_ads_AdView_primaryTextColor=1;
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor=2;
        public static final int[] IconPreferenceScreen=new int[] {
            R.attr.icon
        };
        public static final int[] com_admob_android_ads_AdView=new int[] {
            R.attr.backgroundColor,
            R.attr.primaryTextColor,
            R.attr.secondaryTextColor,
            R.attr.keywords,
            R.attr.refreshInterval
        };
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
        public static final int preferences_child_lock=0x7f050001;
        public static final int preferences_no_lock=0x7f050002;
        public static final int preferences_smart_lock=0x7f050003;
        public static final int searchable=0x7f050004;
        public static final int smartlock_appwidget_info=0x7f050005;
    }
}
