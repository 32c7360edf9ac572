package com.zenvitec.exoplayer2;

public final class R {
  public static final class attr {
    public static final int ad_marker_color = 2130772161;
    public static final int ad_marker_width = 2130772153;
    public static final int bar_height = 2130772151;
    public static final int buffered_color = 2130772159;
    public static final int controller_layout_id = 2130771968;
    public static final int default_artwork = 2130772218;
    public static final int fastforward_increment = 2130771970;
    public static final int hide_on_touch = 2130772220;
    public static final int played_color = 2130772157;
    public static final int player_layout_id = 2130771973;
    public static final int resize_mode = 2130771974;
    public static final int rewind_increment = 2130771975;
    public static final int scrubber_color = 2130772158;
    public static final int scrubber_disabled_size = 2130772155;
    public static final int scrubber_dragged_size = 2130772156;
    public static final int scrubber_enabled_size = 2130772154;
    public static final int show_timeout = 2130771976;
    public static final int surface_type = 2130771977;
    public static final int touch_target_height = 2130772152;
    public static final int unplayed_color = 2130772160;
    public static final int use_artwork = 2130772217;
    public static final int use_controller = 2130772219;
  }
  public static final class color {
    public static final int exo_edit_mode_background_color = 2131427368;
    public static final int timebar_unplayed_color = 2131427405;
  }
  public static final class dimen {
    public static final int controller_button_large_margin = 2131230803;
    public static final int controller_button_small_margin = 2131230804;
    public static final int controller_large_text_size = 2131230805;
    public static final int controller_normal_text_size = 2131230806;
    public static final int controller_small_text_size = 2131230807;
    public static final int exo_media_button_height = 2131230810;
    public static final int exo_media_button_width = 2131230811;
    public static final int player_overlay_button_margin = 2131230830;
  }
  public static final class drawable {
    public static final int btn_check = 2130837613;
    public static final int btn_more = 2130837614;
    public static final int btn_pause = 2130837615;
    public static final int btn_play = 2130837616;
    public static final int btn_restart = 2130837617;
    public static final int calltoaction_button_border = 2130837619;
    public static final int circular_loading_progress_bar = 2130837620;
    public static final int circular_reward_progress_bar = 2130837621;
    public static final int exo_controls_fastforward = 2130837665;
    public static final int exo_controls_next = 2130837666;
    public static final int exo_controls_pause = 2130837667;
    public static final int exo_controls_play = 2130837668;
    public static final int exo_controls_previous = 2130837669;
    public static final int exo_controls_rewind = 2130837670;
    public static final int exo_edit_mode_logo = 2130837671;
    public static final int ico_arrow_left = 2130837677;
    public static final int ico_check = 2130837678;
    public static final int ico_fullscreen = 2130837679;
    public static final int ring_shape = 2130837691;
  }
  public static final class id {
    public static final int buzz_exo_controller_description_text = 2131492869;
    public static final int buzz_exo_controller_goto_button = 2131492870;
    public static final int buzz_exo_controller_incentive_check = 2131492871;
    public static final int buzz_exo_controller_layout = 2131492872;
    public static final int buzz_exo_controller_play_end_layout = 2131492873;
    public static final int buzz_exo_controller_playcontrol_button_layout = 2131492874;
    public static final int buzz_exo_controller_replay_button = 2131492875;
    public static final int buzz_exo_controller_reward_progressbar = 2131492876;
    public static final int buzz_exo_controller_time_left_for_reward_text = 2131492877;
    public static final int buzz_exo_controller_timebar_layout = 2131492878;
    public static final int buzz_exo_player_back_button = 2131492879;
    public static final int buzz_exo_player_fullscreen_button = 2131492880;
    public static final int buzz_exo_player_landing_button = 2131492881;
    public static final int buzz_exo_player_loading_progressbar = 2131492882;
    public static final int buzz_exo_player_participated_check = 2131492883;
    public static final int buzz_exo_player_shadow = 2131492884;
    public static final int buzz_exo_player_thumbnail = 2131492885;
    public static final int exo_artwork = 2131492887;
    public static final int exo_content_frame = 2131492888;
    public static final int exo_controller_placeholder = 2131492889;
    public static final int exo_duration = 2131492890;
    public static final int exo_ffwd = 2131492891;
    public static final int exo_next = 2131492892;
    public static final int exo_overlay = 2131492893;
    public static final int exo_pause = 2131492894;
    public static final int exo_play = 2131492895;
    public static final int exo_position = 2131492896;
    public static final int exo_prev = 2131492897;
    public static final int exo_progress = 2131492898;
    public static final int exo_rew = 2131492899;
    public static final int exo_shutter = 2131492900;
    public static final int exo_subtitles = 2131492901;
    public static final int fill = 2131492912;
    public static final int fit = 2131492913;
    public static final int fixed_height = 2131492914;
    public static final int fixed_width = 2131492915;
    public static final int none = 2131492916;
    public static final int surface_view = 2131492917;
    public static final int texture_view = 2131492918;
  }
  public static final class layout {
    public static final int ad_exo_playback_control_view = 2130903068;
    public static final int ad_exo_simple_player_view = 2130903069;
    public static final int ad_player_view = 2130903070;
    public static final int exo_playback_control_view = 2130903071;
    public static final int exo_simple_player_view = 2130903072;
  }
  public static final class string {
    public static final int exo_controls_fastforward_description = 2131165238;
    public static final int exo_controls_next_description = 2131165239;
    public static final int exo_controls_pause_description = 2131165240;
    public static final int exo_controls_play_description = 2131165241;
    public static final int exo_controls_previous_description = 2131165242;
    public static final int exo_controls_rewind_description = 2131165243;
    public static final int exo_controls_stop_description = 2131165244;
    public static final int landing_button_text = 2131165271;
    public static final int replay_button_text = 2131165272;
  }
  public static final class style {
    public static final int ExoMediaButton = 2131296287;
    public static final int ExoMediaButton_FastForward = 2131296477;
    public static final int ExoMediaButton_Next = 2131296478;
    public static final int ExoMediaButton_Pause = 2131296479;
    public static final int ExoMediaButton_Play = 2131296480;
    public static final int ExoMediaButton_Previous = 2131296481;
    public static final int ExoMediaButton_Rewind = 2131296482;
    public static final int PlayerButton = 2131296483;
  }
  public static final class styleable {
    public static final int[] AspectRatioFrameLayout = { 0x7f010006 };
    public static final int AspectRatioFrameLayout_resize_mode = 0;
    public static final int[] DefaultTimeBar = { 0x7f0100b7,0x7f0100b8,0x7f0100b9,0x7f0100ba,0x7f0100bb,0x7f0100bc,0x7f0100bd,0x7f0100be,0x7f0100bf,0x7f0100c0,0x7f0100c1 };
    public static final int DefaultTimeBar_ad_marker_color = 10;
    public static final int DefaultTimeBar_ad_marker_width = 2;
    public static final int DefaultTimeBar_bar_height = 0;
    public static final int DefaultTimeBar_buffered_color = 8;
    public static final int DefaultTimeBar_played_color = 6;
    public static final int DefaultTimeBar_scrubber_color = 7;
    public static final int DefaultTimeBar_scrubber_disabled_size = 4;
    public static final int DefaultTimeBar_scrubber_dragged_size = 5;
    public static final int DefaultTimeBar_scrubber_enabled_size = 3;
    public static final int DefaultTimeBar_touch_target_height = 1;
    public static final int DefaultTimeBar_unplayed_color = 9;
    public static final int[] PlaybackControlView = { 0x7f010000,0x7f010002,0x7f010007,0x7f010008 };
    public static final int PlaybackControlView_controller_layout_id = 0;
    public static final int PlaybackControlView_fastforward_increment = 1;
    public static final int PlaybackControlView_rewind_increment = 2;
    public static final int PlaybackControlView_show_timeout = 3;
    public static final int[] SimpleExoPlayerView = { 0x7f010000,0x7f010002,0x7f010005,0x7f010006,0x7f010007,0x7f010008,0x7f010009,0x7f0100f9,0x7f0100fa,0x7f0100fb,0x7f0100fc };
    public static final int SimpleExoPlayerView_controller_layout_id = 0;
    public static final int SimpleExoPlayerView_default_artwork = 8;
    public static final int SimpleExoPlayerView_fastforward_increment = 1;
    public static final int SimpleExoPlayerView_hide_on_touch = 10;
    public static final int SimpleExoPlayerView_player_layout_id = 2;
    public static final int SimpleExoPlayerView_resize_mode = 3;
    public static final int SimpleExoPlayerView_rewind_increment = 4;
    public static final int SimpleExoPlayerView_show_timeout = 5;
    public static final int SimpleExoPlayerView_surface_type = 6;
    public static final int SimpleExoPlayerView_use_artwork = 7;
    public static final int SimpleExoPlayerView_use_controller = 9;
  }
}
