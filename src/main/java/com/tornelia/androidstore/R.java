package com.tornelia.androidstore;

public final class R {
    public static final class anim {
        public static final int flip_in_next=0x7f040000;
        public static final int flip_in_previous=0x7f040001;
        public static final int flip_out_next=0x7f040002;
        public static final int flip_out_previous=0x7f040003;
        public static final int flip_resist_next=0x7f040004;
        public static final int flip_resist_previous=0x7f040005;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int appicon1=0x7f020000;
        public static final int aptoidebrand=0x7f020001;
        public static final int background=0x7f020002;
        public static final int btsearch=0x7f020003;
        public static final int btsearchover=0x7f020004;
        public static final int greenbarwithshadow=0x7f020005;
        public static final int homepage_border=0x7f020006;
        public static final int ic_notification=0x7f020007;
        public static final int indicator_current=0x7f020008;
        public static final int indicator_next_arrow=0x7f020009;
        public static final int indicator_prev_arrow=0x7f02000a;
        public static final int titlebar=0x7f02000b;
        public static final int tornelia_app_store=0x7f02000c;
    }
    public static final class id {
        public static final int actionbar=0x7f08000d;
        public static final int aptoidebrand=0x7f080008;
        public static final int aptoideicon=0x7f08000f;
        public static final int btsearch=0x7f080010;
        public static final int clear=0x7f080021;
        public static final int current=0x7f08001f;
        public static final int current_title=0x7f08001b;
        public static final int date=0x7f080006;
        public static final int datePicker1=0x7f08000a;
        public static final int download_notification_icon=0x7f080000;
        public static final int download_notification_name=0x7f080001;
        public static final int download_notification_progress_bar=0x7f080002;
        public static final int ein=0x7f080009;
        public static final int email=0x7f08000b;
        public static final int greenbar=0x7f08000e;
        public static final int image=0x7f080003;
        public static final int imageView1=0x7f080016;
        public static final int imageView2=0x7f080017;
        public static final int indicator=0x7f080012;
        public static final int indicator_arrow=0x7f080019;
        public static final int installtext=0x7f080005;
        public static final int list_flipper=0x7f080015;
        public static final int mainLayout=0x7f080013;
        public static final int next=0x7f080020;
        public static final int next_title=0x7f08001c;
        public static final int previous=0x7f08001e;
        public static final int previous_title=0x7f08001a;
        public static final int progressBar1=0x7f080011;
        public static final int text=0x7f080004;
        public static final int textheader=0x7f080014;
        public static final int title=0x7f08001d;
        public static final int title_list=0x7f080018;
        public static final int update=0x7f080007;
        public static final int validate=0x7f08000c;
    }
    public static final class layout {
        public static final int download_notification=0x7f030000;
        public static final int list_row=0x7f030001;
        public static final int login=0x7f030002;
        public static final int mainlist=0x7f030003;
        public static final int start=0x7f030004;
        public static final int title_indicator=0x7f030005;
    }
    public static final class menu {
        public static final int clear_menu=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int btn_cancel=0x7f050003;
        public static final int btn_ok=0x7f050002;
        public static final int download_alrt=0x7f050008;
        public static final int no_updates=0x7f05000b;
        public static final int remote_in_noSD=0x7f05000c;
        public static final int remote_in_noSD_title=0x7f050001;
        public static final int server_url=0x7f05000d;
        public static final int tab_avail=0x7f050004;
        public static final int tab_inst=0x7f050005;
        public static final int tab_updt=0x7f050006;
        public static final int update_process=0x7f05000a;
        public static final int update_repo=0x7f050007;
        public static final int update_repo_message=0x7f050009;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
