/*
 * Robolectric tests that drive the MadFighters activity and its game thread through the menu, the
 * ad screens, the fight and the hi-score form. Each test begins from start(), which resumes the
 * activity, takes its views and thread, and swaps in a bitmap canvas and a seeded generator so
 * that frame counts and opponent moves repeat exactly. The helpers toMenu, toFight and toHiscore
 * each build on the previous one, reaching a game status by a fixed number of frames and asserting
 * that it was reached. Assertions read the thread's fields and the bitmap's pixels directly.
 * Touches change state at once, without waiting for a frame.
 */
package com.zaldato.MadFighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the game as a player does: touches on dsView at pixels of the 320x480 layout and
 * frames stepped with dsMain(), as run() does, on a canvas over a bitmap (Robolectric's
 * SurfaceHolder gives run() none).
 */
@RunWith(RobolectricTestRunner.class)
public class MadFightersTest {
    /**
     * The page that both the menu's hi-score button and the submit button open; submit adds a
     * query that starts with "?".
     */
    private static final String HI_PAGE = "http://www.games.example/android/games/MadFighters/hi.php";

    private ActivityController<MadFighters> controller;
    private MadFighters activity;
    private dsView view;
    private dsView.dsThread thread;
    private View banner, ad;
    private EditText edit;
    private Bitmap screen;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the views and the thread
        // exist before they are looked up.
        controller = Robolectric.buildActivity(MadFighters.class).setup();
        activity = controller.get();
        view = (dsView) activity.findViewById(R.id.myds);
        banner = activity.findViewById(R.id.banner);
        edit = (EditText) activity.findViewById(R.id.myedit);
        ad = activity.findViewById(R.id.ad);
        // The thread is never started here; its frame and game methods are called on the test
        // thread.
        thread = view.getThread();
        screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        // dsMain() draws on dsGX, so every frame lands in screen, where shows() and getPixel read
        // it.
        thread.dsGX = new Canvas(screen);
        // A fixed seed makes the opponent's choices the same on every run, which the fixed frame
        // counts and move counts below depend on.
        thread.dsGenerator = new Random(7);
        idle();
    }

    private void idle() {
        // Runs whatever is queued on the main looper, such as a dialog dismissal, so that its
        // effect is in place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++)
            thread.dsMain();
        idle();
    }

    private void touch(int x, int y) {
        // obtain takes downTime, eventTime, action, x, y and metaState; x and y are pixels of the
        // 320x480 layout.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private void release() {
        // Every release is sent at 0,0, whichever control was held.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Holds a control down for n frames, then lets it go. */
    private void press(int x, int y, int n) {
        touch(x, y);
        frames(n);
        release();
    }

    private boolean shows(int color) {
        // Looks for an exact ARGB match anywhere on the screen, for colours drawn only by one
        // screen.
        int[] pixels = new int[320 * 480];
        screen.getPixels(pixels, 0, 320, 0, 0, 320, 480);
        for (int p : pixels)
            if (p == color)
                return true;
        return false;
    }

    private void toMenu() {
        // The splash fades for 128 frames; the menu is the STATUS_INTRO status.
        frames(128);
        assertEquals(thread.STATUS_INTRO, thread.dsGameStatus);
    }

    private void toFight() {
        toMenu();
        // Play at (160,370) opens the ad screen, whose Continue at (160,270) takes effect only
        // after more than 20 frames, hence 21 frames; the level title then runs for 96 frames.
        touch(160, 370);
        frames(21);
        touch(160, 270);
        frames(96);
        assertEquals(thread.STATUS_PLAY, thread.dsGameStatus);
    }

    private void toHiscore(int score) {
        toFight();
        // The score is added before the loss so that the hi-score form carries it. With en1 at 0,
        // one frame ends the fight and 125 more finish the game-over screen, which makes 126
        // frames.
        thread.addScore(score);
        thread.en1 = 0;
        frames(126);
        assertEquals(thread.STATUS_HISCORE, thread.dsGameStatus);
    }

    private void assertBannerAndAd(int visibility) {
        assertEquals(visibility, banner.getVisibility());
        assertEquals(visibility, ad.getVisibility());
    }

    /** Puts the fighters at the given distance, both standing; livello reads last frame's as touching. */
    private void standApart(int distance) {
        thread.pos2x = 200;
        // pos1x = 200 - 96 - distance, so distance -20 puts pos1x at 124, 20 pixels past the point
        // of touching.
        thread.pos1x = thread.pos2x - 96 - distance;
        // distance is also set to -1, so the frame that follows already treats the fighters as
        // touching.
        thread.distance = -1;
        thread.p1Status = thread.STOP;
        thread.p2Status = thread.STOP;
        // cntAn2 is cleared as well, so every call starts from the same opponent state.
        thread.cntAn2 = 0;
    }

    private ShadowSoundPool sounds() {
        // The pool is private and has no getter, so it is read by reflection; its shadow records
        // which sounds were played.
        return shadowOf((SoundPool) ReflectionHelpers.getField(thread, "ds_SoundPool"));
    }

    private Intent nextPage() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    private AlertDialog dialogTitled(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void startsFullScreenAndFadesFromSplashIntoMenu() {
        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertBannerAndAd(View.GONE);
        assertEquals(View.GONE, edit.getVisibility());
        frames(1);
        // The shift and mask take the red channel of the pixel at the centre of the first splash
        // frame.
        assertTrue((screen.getPixel(160, 200) >> 16 & 0xFF) > 150);
        toMenu();
        assertEquals(0xFF1A237E, screen.getPixel(160, 200));
    }

    @Test
    public void bannerOpensTheStudioPage() {
        banner.performClick();
        assertEquals(Uri.parse("http://www.game-studio.example/android.php"), nextPage().getData());
    }

    @Test
    public void infoShowsTheGameTextUntilOk() {
        toMenu();
        // The bottom-right corner opens the info dialog on the touch itself, without a frame.
        touch(300, 460);
        AlertDialog dialog = dialogTitled("Info");
        assertTrue(shadowOf(dialog).getMessage().toString().contains("fighting game"));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void soundSwitchesOffAndOn() {
        toMenu();
        ShadowSoundPool sounds = sounds();
        // The bottom-left corner toggles sound, and the next frame redraws the indicator pixel at
        // (3,451).
        touch(10, 460);
        frames(1);
        assertEquals(0xFFC62828, screen.getPixel(3, 451));
        sounds.clearPlayed();
        // The hi-score button plays the button sound when sound is on, so it serves as a probe
        // here; it also queues the page intent, which this test ignores.
        touch(160, 430);
        // Switching sound back on plays no sound.
        touch(10, 460);
        assertFalse(sounds.wasResourcePlayed(R.raw.snd_button));
        frames(1);
        assertEquals(0xFF2E7D32, screen.getPixel(3, 451));
        touch(160, 430);
        assertTrue(sounds.wasResourcePlayed(R.raw.snd_button));
    }

    @Test
    public void hiScoresOpensTheHiScorePage() {
        toMenu();
        touch(160, 430);
        assertEquals(Uri.parse(HI_PAGE), nextPage().getData());
    }

    @Test
    public void playShowsTheAdScreenThenLevelOneTitleThenTheFight() {
        toMenu();
        touch(160, 370);
        assertEquals(thread.STATUS_ADSTART, thread.dsGameStatus);
        assertBannerAndAd(View.VISIBLE);
        // After 20 frames Continue is still refused; one more frame makes it accepted.
        frames(20);
        touch(160, 270);
        assertEquals("Continue waits 20 frames", thread.STATUS_ADSTART, thread.dsGameStatus);
        frames(1);
        touch(160, 270);
        assertEquals(thread.STATUS_LEVEL, thread.dsGameStatus);
        assertBannerAndAd(View.GONE);
        frames(60);
        assertTrue(shows(0xFFFFBF00));
        frames(36);
        assertEquals(thread.STATUS_PLAY, thread.dsGameStatus);
        assertEquals(1, thread.level);
        assertEquals(100, thread.en1);
        assertEquals(100, thread.en2);
        assertEquals("Score: 00000", thread.strScore);
    }

    @Test
    public void controlsWalkJumpCrouchPunchAndKickWhileTheOpponentMoves() {
        toFight();
        int opponentAt = thread.pos2x;
        press(178, 404, 10);
        // Right is at (178,404) and left at (32,404). Five frames of left take pos1x from 44 to
        // 24, which is 4 pixels a frame.
        assertEquals(44, thread.pos1x);
        press(32, 404, 5);
        assertEquals(24, thread.pos1x);
        frames(1);
        assertEquals(thread.STOP, thread.p1Status);
        // Up is at (106,368); the jump ends in STOP 24 frames later.
        press(106, 368, 1);
        assertEquals(thread.GO_UP, thread.p1Status);
        frames(24);
        assertEquals(thread.STOP, thread.p1Status);
        press(106, 470, 1);
        assertEquals(thread.GO_DOWN, thread.p1Status);
        // Fire at (288,404) while crouching gives KICK_DOWN, which returns to GO_DOWN after 5
        // frames; a left press stands the fighter up, so the next fire gives PUNCH.
        press(288, 404, 1);
        assertEquals(thread.KICK_DOWN, thread.p1Status);
        frames(5);
        assertEquals(thread.GO_DOWN, thread.p1Status);
        press(32, 404, 1);
        frames(1);
        press(288, 404, 1);
        assertEquals(thread.PUNCH, thread.p1Status);
        assertTrue(thread.pos2x != opponentAt);
    }

    @Test
    public void landedHitsTakeEnergyScoreSoundAndVibrate() {
        toFight();
        ShadowSoundPool sounds = sounds();
        standApart(-20);
        // With the fighters overlapping, fire lands on the spot. After 5 frames en2 has gone from
        // 100 to 95 and the score has risen by 35.
        press(288, 404, 1);
        assertEquals(thread.HIT, thread.p2Status);
        assertTrue(sounds.wasResourcePlayed(R.raw.snd_punch2));
        frames(5);
        assertEquals(95, thread.en2);
        assertEquals(35, thread.score);

        standApart(-20);
        // Setting p2Status to PUNCH makes the next frame land the opponent's blow, and that blow
        // vibrates for 120 ms.
        thread.p2Status = thread.PUNCH;
        frames(1);
        assertEquals(thread.HIT, thread.p1Status);
        assertTrue(sounds.wasResourcePlayed(R.raw.snd_punch));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        frames(5);
        assertEquals(95, thread.en1);
    }

    @Test
    public void winningALevelShowsTheAdScreenThenTheNextLevel() {
        toFight();
        // With en2 at 5, one 5-point blow empties it. The score of 1035 is the blow's 35 plus 1000
        // for the level.
        thread.en2 = 5;
        standApart(-20);
        press(288, 404, 1);
        frames(5);
        assertEquals(0, thread.en2);
        frames(1);
        assertEquals(thread.STATUS_ADLEVEL, thread.dsGameStatus);
        assertEquals(2, thread.level);
        assertEquals(1035, thread.score);
        assertBannerAndAd(View.VISIBLE);
        frames(21);
        touch(160, 270);
        assertBannerAndAd(View.GONE);
        frames(96);
        assertEquals(thread.STATUS_PLAY, thread.dsGameStatus);
        // Level 2 uses the mL2 background, and the opponent's energy is full again.
        assertSame(thread.mL2, thread.myLevel);
        assertEquals(100, thread.en2);
    }

    @Test
    public void losingAllEnergyEndsInTheHiScoreScreen() {
        toFight();
        thread.en1 = 5;
        standApart(-20);
        thread.p2Status = thread.PUNCH;
        // One frame lands the blow and five more take the energy, as in the hit test. The frame
        // after that starts the game over, which then takes 125 frames: 60 before the white text
        // shows and 65 after.
        frames(6);
        assertEquals(0, thread.en1);
        frames(1);
        assertEquals(thread.STATUS_GAMEOVER, thread.dsGameStatus);
        frames(60);
        assertTrue(shows(0xFFFFFFFF));
        frames(65);
        assertEquals(thread.STATUS_HISCORE, thread.dsGameStatus);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertBannerAndAd(View.GONE);
    }

    @Test
    public void submitSendsNameScoreCheckAndDeviceId() {
        toHiscore(1035);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The device id is set before submit, which sends it as the i parameter.
        shadowOf(phone).setDeviceId("356938035643809");
        edit.setText("Ace1");
        touch(160, 130);
        Uri page = nextPage().getData();
        assertTrue(page.toString().startsWith(HI_PAGE + "?"));
        assertEquals("Ace1", page.getQueryParameter("n"));
        assertEquals("1035", page.getQueryParameter("s"));
        // Only the form of c is checked, against the pattern.
        assertTrue(page.getQueryParameter("c").matches("\\d+fc1\\dA\\dc4z372453247z11"));
        assertEquals("356938035643809", page.getQueryParameter("i"));
        assertEquals(View.GONE, edit.getVisibility());
    }

    @Test
    public void continueOnTheHiScoreScreenGoesThroughTheAdScreenBackToTheMenu() {
        toHiscore(0);
        // Continue on the hi-score screen is at (160,250). The ad screen's Continue then gives
        // STATUS_LOADING, and toMenu's 128 frames reach the menu again.
        touch(160, 250);
        assertEquals(View.GONE, edit.getVisibility());
        assertBannerAndAd(View.VISIBLE);
        frames(21);
        touch(160, 270);
        assertEquals(thread.STATUS_LOADING, thread.dsGameStatus);
        assertBannerAndAd(View.GONE);
        toMenu();
    }

    @Test
    public void pauseHaltsTheLoopAndResumeRunsItAgain() {
        toMenu();
        Canvas canvas = thread.dsGX;
        controller.pause();
        // While paused, run() returns without locking a canvas, so dsGX is left as it was.
        thread.run();
        assertSame("run() returned before it locked a canvas", canvas, thread.dsGX);
        controller.resume();
        // The loop now runs and draws on what Robolectric's holder locks: no canvas.
        assertThrows(NullPointerException.class, thread::run);
        assertNull(thread.dsGX);
    }

    @Test
    public void aNewSurfaceCarriesOnTheFightWithTheSameSounds() throws Exception {
        toFight();
        thread.addScore(35);
        SoundPool pool = (SoundPool) ReflectionHelpers.getField(thread, "ds_SoundPool");
        // The proxy holder's lockCanvas returns a canvas over screen, and its other methods return
        // null, so the thread started by surfaceCreated draws into screen.
        ReflectionHelpers.setField(thread, "mSurfaceHolder", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("lockCanvas") ? new Canvas(screen) : null));
        controller.pause();
        view.surfaceDestroyed(view.getHolder());
        controller.resume();
        // The screen is cleared to 0 and then polled for up to 100 times 10 ms until the running
        // thread draws the fight.
        screen.eraseColor(0);
        view.surfaceCreated(view.getHolder());
        for (int i = 0; i < 100 && screen.getPixel(160, 470) == 0; i++)
            Thread.sleep(10);
        // Destroying the surface again stops the thread before the fields are compared.
        view.surfaceDestroyed(view.getHolder());
        assertSame(thread, view.getThread());
        assertSame(pool, ReflectionHelpers.getField(thread, "ds_SoundPool"));
        assertEquals(thread.STATUS_PLAY, thread.dsGameStatus);
        assertEquals("Score: 00035", thread.strScore);
        assertEquals("the fight is drawn again", 0xFF000000, screen.getPixel(160, 470));
    }

    // The rules the jobs rest on.

    @Test
    public void aTouchPressesOnlyTheControlUnderIt() {
        toFight();
        // The first five touches hit left, right, up, down and fire, in the order of fades; the
        // rest are the centre of the screen and the gaps between the pad's controls.
        int[][] touches = {{32, 404}, {178, 404}, {106, 368}, {106, 420}, {288, 404}, {160, 200}, {64, 404}, {142, 404}, {106, 404}};
        for (int i = 0; i < touches.length; i++) {
            touch(touches[i][0], touches[i][1]);
            frames(1);
            int[] fades = {thread.fadeL, thread.fadeR, thread.fadeU, thread.fadeD, thread.fadeF};
            for (int c = 0; c < fades.length; c++)
                assertEquals("touch " + i + ", control " + c, c == i ? 247 : 128, fades[c]);
            release();
            // 16 frames after the release bring every control back to 128 before the next touch.
            frames(16);
        }
    }

    @Test
    public void submitRefusesShortNamesAndOtherCharacters() {
        toHiscore(0);
        // soundOK is set to 1, which the last assertion treats as sound off, so no button sound
        // may be played.
        thread.soundOK = 1;
        ShadowSoundPool sounds = sounds();
        sounds.clearPlayed();
        // The names are refused for being only three characters, for an underscore and for a
        // space. Each one shows a dialog that must be closed with its button, opens no page and
        // leaves the field showing.
        for (String name : new String[] {"abc", "ab_cd", "Ab cd"}) {
            edit.setText(name);
            touch(160, 130);
            AlertDialog dialog = dialogTitled("Submit your score");
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            assertFalse(dialog.isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(View.VISIBLE, edit.getVisibility());
        }
        assertFalse("sound is off", sounds.wasResourcePlayed(R.raw.snd_button));
    }

    @Test
    public void scoreIsPaddedToFiveDigits() {
        int[] scores = {0, 9, 10, 99, 100, 999, 1000, 9999, 10000, 12345};
        String[] shown = {"00000", "00009", "00010", "00099", "00100", "00999", "01000", "09999", "10000", "12345"};
        for (int i = 0; i < scores.length; i++) {
            // addScore adds to score, so score is reset before each case; zeros on the left pad
            // the shown value to five digits.
            thread.score = 0;
            thread.addScore(scores[i]);
            assertEquals("Score: " + shown[i], thread.strScore);
        }
    }

    @Test
    public void backgroundFollowsTheLevelInTurn() {
        // dsInit picks the background from the level, cycling through three, so level 4 uses mL1
        // again.
        Bitmap[] expected = {thread.mL1, thread.mL2, thread.mL3, thread.mL1};
        for (int level = 1; level <= 4; level++) {
            thread.level = level;
            thread.dsInit();
            assertSame("level " + level, expected[level - 1], thread.myLevel);
        }
    }

    @Test
    public void hitsLandOnlyWhenTheFightersTouch() {
        toFight();
        // Touching (distance 0) is not enough: a blow lands only when the fighters overlap, as at
        // -1.
        for (int distance : new int[] {10, 0, -1}) {
            standApart(distance);
            press(288, 404, 1);
            assertEquals("player at " + distance, distance < 0, thread.p2Status == thread.HIT);
            standApart(distance);
            thread.p2Status = thread.PUNCH;
            frames(1);
            assertEquals("opponent at " + distance, distance < 0, thread.p1Status == thread.HIT);
        }
    }

    @Test
    public void theOpponentAttacksMoreOftenAtHigherLevels() {
        toFight();
        // With the fixed seed, level 10 must give more than three times as many moves as level 1
        // over the same 200 steps.
        assertTrue(movesAtCloseRange(1) * 3 < movesAtCloseRange(10));
    }

    private int movesAtCloseRange(int level) {
        thread.level = level;
        int moves = 0;
        for (int i = 0; i < 200; i++) {
            standApart(-20);
            // game() is called without dsMain, so distance and en1 are set directly, and the 200
            // steps all start from the same close stance.
            thread.distance = -20;
            thread.en1 = 100;
            thread.game();
            // A step counts as a move when the opponent leaves STOP for anything but HIT.
            if (thread.p2Status != thread.STOP && thread.p2Status != thread.HIT)
                moves++;
        }
        return moves;
    }
}
