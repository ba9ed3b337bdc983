/*
 * Shows a full-screen confirmation screen that lets another package sign in with the account that
 * currently has a session on this device. onCreate reads the target_app_id, target_display_name
 * and ticket extras. It cancels the request with link_unavailable unless the target is in the
 * package set, equals the calling package, brings a long enough ticket and a session exists. If
 * all checks pass, it builds the whole view tree in code with the helper builders below. Only the
 * primary button's callback receives the checked target id and ticket. The session client created
 * in onCreate is shut down in onDestroy.
 */
package com.cyvevel.sync.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import com.cyvevel.sync.core.AccountLinkFinisher;
import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.ListUtils;
import com.cyvevel.sync.core.ActionTask2;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.SessionStore;
import com.cyvevel.sync.core.StringHelpers;
import com.cyvevel.sync.core.SystemBarsHelper;

import java.util.Set;
import java.util.regex.Pattern;

public final class AccountLinkActivity extends Activity {
  /**
   * A target id passes the check in onCreate only if it is in this set and also equals the calling
   * package; getCallingPackage is non-null only when the activity was started for a result.
   */
  public static final Set<String> trustedPackages =
      ListUtils.setOf(new String[]{"com.cyvevel.oww.aichat", "com.cyvevel.browser", "com.cyvevel.sync", "com.cyvevel.autodpi", "com.cyvevel.control", "com.cyvevel.store"});
  /**
   * Fixed opaque palette shared by the view builders; createTintedBox reuses colorAccent and
   * colorError both as text color and as a translucent fill.
   */
  public static final int colorCard = Color.rgb(28, 28, 30);
  public static final int colorWhite = Color.rgb(255, 255, 255);
  public static final int colorMuted = Color.rgb(184, 184, 190);
  public static final int colorSubtle = Color.rgb(105, 105, 112);
  public static final int colorAccent = Color.rgb(77, 181, 255);
  public static final int colorSuccess = Color.rgb(0, 199, 119);
  public static final int colorError = Color.rgb(255, 132, 148);
  /**
   * Created in onCreate before the checks, so it exists even when the request is cancelled, and
   * shut down in onDestroy.
   */
  public SessionClient accountRepository;
  /**
   * These two views are kept in fields, unlike the others, so they stay reachable after onCreate
   * through the activity that is handed to the click callback.
   */
  public TextView loginButton;
  public TextView errorView;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    accountRepository = new SessionClient(this, 0);
    getWindow().setStatusBarColor(Color.BLACK);
    getWindow().setNavigationBarColor(Color.BLACK);
    // API 30 and later hide both system bars through the insets controller and let a swipe show
    // them briefly; older releases use the immersive sticky flags for the same effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      SystemBarsHelper.disableDecorFitsSystemWindows(getWindow());
      WindowInsetsController insetsController = getWindow().getDecorView().getWindowInsetsController();
      if (insetsController != null) {
          insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
          SystemBarsHelper.setSwipeTransientBars(insetsController);
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    // Missing extras become empty strings, so the checks below can compare and measure them
    // without a null test.
    String targetAppId = getIntent().getStringExtra("target_app_id");
    if (targetAppId == null) {
        targetAppId = "";
    }
    String displayName = getIntent().getStringExtra("target_display_name");
    // The display name is trimmed and cut to 24 characters; null, empty or whitespace-only input
    // falls back to a fixed name, e.g. null becomes "" and then the fallback.
    String targetName = StringHelpers.take(24, StringHelpers.trim(displayName == null ? "" : displayName).toString());
    if (StringHelpers.isBlank(targetName)) {
        targetName = "另一个应用";
    }
    String ticket = getIntent().getStringExtra("ticket");
    if (ticket == null) {
        ticket = "";
    }
    // Checks run before any view is built, so a rejected request never shows the screen. Tickets
    // shorter than 43 characters, packages outside the set or other than the calling package and a
    // missing session all cancel the request with "link_unavailable" set.
    if (!trustedPackages.contains(targetAppId) || !targetAppId.equals(getCallingPackage()) || ticket.length() < 43 || ((SessionStore) accountRepository.store).currentSession() == null) {
        setResult(RESULT_CANCELED, new Intent().putExtra("link_unavailable", true));
        finish();
        return;
    }
    // The nickname feeds both the avatar initial and the account line; the session was non-null at
    // the check above.
    String account = ((SessionStore) accountRepository.store).currentSession().user.nickname;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    TextView title = new TextView(this);
    title.setText("统一账号一键登录");
    title.setTextSize(19);
    title.setTextColor(colorWhite);
    title.setGravity(Gravity.CENTER);
    title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
    // Margins passed to buildLayoutParams are in dp, here 4dp above and 2dp below the title.
    root.addView(title, buildLayoutParams(this, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 2, 2));
    TextView subtitle = createBodyText("Sync 文件 · EXAMPLECO");
    subtitle.setGravity(Gravity.CENTER);
    root.addView(subtitle, buildLayoutParams(this, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 6));
    LinearLayout accountCard = new LinearLayout(this);
    accountCard.setOrientation(LinearLayout.VERTICAL);
    accountCard.setGravity(Gravity.CENTER);
    accountCard.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
    accountCard.setBackground(createRoundedBackground(18, colorCard));
    accountCard.setLayoutParams(buildLayoutParams(this, ViewGroup.LayoutParams.MATCH_PARENT, 5, 7, 2));
    // The avatar shows the first character of the nickname, or S when that character is blank or
    // the nickname is empty.
    String initial = StringHelpers.take(1, account);
    if (StringHelpers.isBlank(initial)) {
        initial = "S";
    }
    TextView avatar = new TextView(this);
    avatar.setText(initial);
    avatar.setTextSize(19);
    avatar.setTextColor(colorAccent);
    avatar.setGravity(Gravity.CENTER);
    avatar.setTypeface(avatar.getTypeface(), android.graphics.Typeface.BOLD);
    accountCard.addView(avatar);
    TextView useCurrentAccount = new TextView(this);
    useCurrentAccount.setText("使用当前账号");
    useCurrentAccount.setTextSize(15);
    useCurrentAccount.setTextColor(colorWhite);
    useCurrentAccount.setGravity(Gravity.CENTER);
    useCurrentAccount.setTypeface(useCurrentAccount.getTypeface(), android.graphics.Typeface.BOLD);
    useCurrentAccount.setPadding(0, dpToPx(4), 0, dpToPx(2));
    accountCard.addView(useCurrentAccount);
    // The account line cuts the nickname to 32 characters, while the avatar uses only its first
    // character.
    TextView accountText = createBodyText("账号：" + StringHelpers.take(32, account));
    accountCard.addView(accountText);
    TextView permissionText = createBodyText("仅授予 " + targetName + " 自己的登录会话，不会共享密码或长期令牌。");
    accountCard.addView(permissionText);
    root.addView(accountCard);
    TextView securityNotice = createTintedBox(colorAccent, targetName + " 请求使用当前账号登录，请确认后继续。");
    root.addView(securityNotice);
    // The error box starts with empty text and GONE, so it takes no space in the column until its
    // visibility is changed.
    errorView = createTintedBox(colorError, "");
    errorView.setVisibility(View.GONE);
    root.addView(errorView);
    // Only the primary button gets the target id and ticket that passed the checks; the other two
    // buttons pass this activity with 0 and 1.
    loginButton = createButton("一键登录", true, new ActionTask2(this, targetAppId, ticket, 0));
    root.addView(loginButton);
    root.addView(createButton("登录其他账号", false, new AccountLinkFinisher(this, 0)));
    root.addView(createButton("‹  返回", false, new AccountLinkFinisher(this, 1)));
    FrameLayout container = new FrameLayout(this);
    container.setBackgroundColor(Color.BLACK);
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    // Extra bottom padding of half the screen lets the content scroll up past the lower edge
    int extraBottomPadding = screenHeight / 2;
    ScrollView scroller = new ScrollView(this);
    scroller.setFillViewport(true);
    scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroller.setVerticalScrollBarEnabled(false);
    // The 28dp top padding keeps the content below the 25dp clock strip laid over the top of the
    // frame.
    scroller.setPadding(dpToPx(12), dpToPx(28), dpToPx(12), dpToPx(24) + extraBottomPadding);
    scroller.setClipToPadding(false);
    scroller.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    container.addView(scroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TextClock topClock = new TextClock(this);
    // Setting both formats to HH:mm shows 24-hour time whatever the system time setting is.
    topClock.setFormat12Hour("HH:mm");
    topClock.setFormat24Hour("HH:mm");
    topClock.setGravity(Gravity.CENTER);
    topClock.setIncludeFontPadding(false);
    topClock.setTextSize(12);
    topClock.setTextColor(colorWhite);
    topClock.setBackgroundColor(Color.BLACK);
    // Added after the scroller, so the clock draws above the scrolling content and its black
    // background covers whatever scrolls under it.
    container.addView(topClock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(25), Gravity.TOP));
    setContentView(container);
  }

  // Bit 4 of mask resets the top margin to zero
  public static LinearLayout.LayoutParams buildLayoutParams(AccountLinkActivity activity, int width, int top, int bottom, int mask) {
      // Example: mask 2 with top 4 keeps 4dp, while mask 6 would give 0 because bit value 4 is
      // set.
      int topMargin = (mask & 4) != 0 ? 0 : top;
      // Width is used as given, and height is always wrap content.
      // Margins are given in dp. Every call here passes mask 2, which keeps the given top margin.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.topMargin = activity.dpToPx(topMargin);
      params.bottomMargin = activity.dpToPx(bottom);
      return params;
  }

  /**
   * Base style for text blocks; createTintedBox starts from it and then overrides color, padding
   * and layout params.
   */
  public final TextView createBodyText(String text) {
      TextView tv = new TextView(this);
      tv.setText(text);
      tv.setTextSize(11.5f);
      tv.setTextColor(colorMuted);
      tv.setGravity(Gravity.START);
      // Adds 1dp of extra space between lines and leaves the multiplier at 1.
      tv.setLineSpacing(dpToPx(1), 1.0f);
      tv.setPadding(dpToPx(4), dpToPx(3), dpToPx(4), dpToPx(3));
      return tv;
  }

  /**
   * Primary buttons get the success color as fill with black text, and the others get the card
   * fill with white text; the ripple uses the success or subtle color over that fill.
   */
  public final TextView createButton(String label, boolean primary, ActionCallback listener) {
      TextView button = new TextView(this);
      button.setText(label);
      button.setTextSize(13);
      button.setGravity(Gravity.CENTER);
      button.setTextColor(primary ? Color.BLACK : colorWhite);
      button.setTypeface(button.getTypeface(), android.graphics.Typeface.BOLD);
      ColorStateList rippleColor = ColorStateList.valueOf(primary ? colorSuccess : colorSubtle);
      GradientDrawable background = createRoundedBackground(22, primary ? colorSuccess : colorCard);
      button.setBackground(new RippleDrawable(rippleColor, background, null));
      // The leading run of characters that are not ASCII letters, digits or CJK ideographs, plus
      // any whitespace after it, is removed for the content description, so "‹  返回" is read as
      // "返回" and a label starting with an ideograph stays unchanged.
      String normalizedLabel = Pattern.compile("^[^A-Za-z0-9\\u4e00-\\u9fff]+\\s*").matcher(label).replaceAll("");
      button.setContentDescription(normalizedLabel);
      button.setOnClickListener(new ClickListener(0, listener));
      // Every button is full width with a fixed 43dp height and 3dp above and below.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(43));
      params.topMargin = dpToPx(3);
      params.bottomMargin = dpToPx(3);
      button.setLayoutParams(params);
      return button;
  }

  public final TextView createTintedBox(int baseColor, String text) {
      TextView box = createBodyText(text);
      box.setTextColor(baseColor);
      // The fill is the base color at alpha 62 of 255, e.g. colorError becomes argb(62, 255, 132,
      // 148), while the text keeps the opaque base color.
      box.setBackground(createRoundedBackground(12, Color.argb(62, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor))));
      box.setPadding(dpToPx(10), dpToPx(7), dpToPx(10), dpToPx(7));
      box.setLayoutParams(buildLayoutParams(this, ViewGroup.LayoutParams.MATCH_PARENT, 6, 6, 2));
      return box;
  }

  public final GradientDrawable createRoundedBackground(float radius, int color) {
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(color);
      // The radius is converted from dp the same way as in dpToPx, e.g. 18dp at density 3 gives
      // 54.5, which truncates to 54 px.
      bg.setCornerRadius((int) (radius * getResources().getDisplayMetrics().density + 0.5f));
      return bg;
  }

  public final int dpToPx(int dp) {
      // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input, e.g. 12dp
      // at density 2.625 gives 31.5 + 0.5 = 32.
      return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
  }

  @Override
  public final void onDestroy() {
      // This also runs after the early finish in onCreate, because the client is built before the
      // checks.
      accountRepository.shutdown();
      super.onDestroy();
  }
}
