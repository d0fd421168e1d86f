/*
 * An Android activity running a timed arithmetic quiz in which a question frame (cadreView) slides
 * down toward a bar (boutonbleu). onCreate binds the views, derives the fall speed and the lift
 * per correct answer from the layout, and asks the first question. onResume starts animateview,
 * which reposts itself on mHandler every 50 ms. Each answer button copies its text into
 * reponseString and calls testeResultat. A match lifts the frame, scores and asks again; a
 * mismatch, or the frame reaching the bar, calls launchEndGame, which stops the loop, shows the
 * game-over popup, logs analytics and stores the score. Game settings, sounds and preferences come
 * from static fields of MainActivity.
 */
package fr.brinelia.tapmath;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fr.brinelia.tapmath.model.GameMode;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static fr.brinelia.tapmath.Application.LINKTOSTORE;
import static fr.brinelia.tapmath.Fonctions.aleatoireint;
import static fr.brinelia.tapmath.Helper.isIpad;
import static fr.brinelia.tapmath.MainActivity.SOUNDOFF;
import static fr.brinelia.tapmath.MainActivity.avecoperande;
import static fr.brinelia.tapmath.MainActivity.gameMode;
import static fr.brinelia.tapmath.MainActivity.securePrefs;
import static fr.brinelia.tapmath.MainActivity.soundCouiccouic;
import static fr.brinelia.tapmath.MainActivity.soundClick;
import static fr.brinelia.tapmath.MainActivity.soundPool;
import static fr.brinelia.tapmath.MainActivity.soundbulbhorn;
import static fr.brinelia.tapmath.MainActivity.soundjump;
import static fr.brinelia.tapmath.MainActivity.tablemode;

public class TapMath extends AppCompatActivity {

    RelativeLayout boutonbleu;
    private RelativeLayout cadreView;
    private TextView button1text;
    private TextView button2text;
    private TextView scoretext;
    private TextView highscoretext;
    private TextView scorefinaltext;
    private TextView operandelabel;
    private ImageView nbAd;
    private ImageView nbAu;
    private ImageView nbBd;
    private ImageView nbBu;
    private ImageView button1d;
    private ImageView button1u;
    private ImageView button1c;
    private ImageView button2d;
    private ImageView button2u;
    private ImageView button2c;
    private ImageView button1dbis;
    private ImageView button1ubis;
    private ImageView button2dbis;
    private ImageView button2ubis;

    /**
     * Top margin of cadreView in pixels. animateview adds yspeed to it, testeResultat subtracts
     * increment, and continueButtonPressed pulls it back up; the value is written into lpi after
     * each change.
     */
    float cadrepositiony = 0;
    Random rand = new Random();
    /**
     * Pixels the frame moves down on each 50 ms tick; the value used is set in onCreate from the
     * layout and the game mode.
     */
    float yspeed;
    /**
     * Pixels the frame moves up on each correct answer, set in onCreate.
     */
    float increment;

    int resultat;
    int codeoperations;

    long timedebut;
    long timefin;

    Button button1;
    Button button2;
    Button popupokbutton;
    Button backButton;
    Button sharebutton;
    RelativeLayout.LayoutParams lpi;
    RelativeLayout.LayoutParams lpboutonbleu;

    String resultatString;
    String reponseString;

    private RelativeLayout popupView;
    private ImageView highscoreView;
    private ImageView gameoverView;

    private TextView continueLabel;
    private Button getGemsButton;

    int nbA, nbB;
    /**
     * Set by launchEndGame and cleared by initializeQuestion; animateview stops reposting itself
     * while it is true.
     */
    boolean findepartie;

    Button ratebutton;
    long startingtime;
    long endingtime;

    /**
     * Row index into bornedifficulte; onCreate starts it at 0, or 1 in hardcore, and testeResultat
     * raises it at scores 10 and 30.
     */
    int niveaudifficulte;
    int myrecord;

    /**
     * Hides the gem offer 4000 ms after showGetGemsView posts hideGetGemsTask, unless
     * forceHideGetGemsView removes the task first.
     */
    final Handler hideGetGemsHandler = new Handler();
    final Runnable hideGetGemsTask = new Runnable() {
        @Override
        public void run() {
            hideGetGemsView();
        }
    };

    /**
     * Analytics parameters. onCreate replaces this map with Helper.getAnalyticsParams, and later
     * put calls add keys to it, so each event also carries the keys written before it.
     */
    Map<String,String> gameParams = new HashMap<>();

    /**
     * Operand bounds as {min, max}, indexed by [niveaudifficulte][operation]. The first three
     * columns serve addition, subtraction and multiplication in initializeQuestion. For example,
     * level 2 multiplication draws both factors between 3 and 12.
     */
    int[][][] bornedifficulte = {
            {{0, 9}, {0, 9}, {1, 4}, {1, 3}},
            {{2, 15}, {2, 15}, {2, 8}, {2, 8}},
            {{4, 30}, {4, 20}, {3, 12}, {3, 12}},
            {{40, 90}, {40, 90}, {6, 20}, {4, 20}},
    };

    /**
     * Lowest allowed top margin is minus this value; at 0 the frame cannot rise above the top of
     * its parent.
     */
    int decalageiphone4 = 0;
    String[] lesreponses = new String[4];
    int[] faussereponse = new int[4];

    /**
     * Offsets added to the correct result to build wrong answers; only the first two of each row
     * are read. Rows 0 to 5 hold only positive offsets, rows up to 11 go no lower than -3, and
     * rows up to 17 go down to -10. initializeQuestion pairs those ranges with results of at most
     * 3, at most 15, and above 15, so a wrong answer is never negative. In every row the first two
     * offsets are nonzero and differ, so neither button can show the correct value twice.
     */
    int[][] decalagesreponse={{1, 2, 3, 4},{2,1,3,4},{1,2,5,3},{3,2,5,4},{4,5,6,1},{3,1,2,4},{-2,1,3,-1},{-1,2,-2,4},{2,-3,3,1},{1,-1,2,3},{3,-1,2,1},{1,2,3,-2},{-8,4,10,1},{-7,6,10,-2},{4,-1,2,10},{-10,10,3,-2},{-8,7,9,10},{4,-2,10,2}};

    private RelativeLayout continueView;
    private RelativeLayout getGemsView;
    private TextView gameOverGemsLabel;

    private TextView getGemsLabel;
    private TextView continueGemLabel;

    /**
     * Gems offered by the current gem popup, chosen by Helper.decideForGemViewGemsToShow.
     */
    int gemsToWin = 0;
    /**
     * Result of the previous arithmetic question; the non-table branch of initializeQuestion draws
     * again while a new result equals it.
     */
    int resultatprecedent;
    /**
     * Grows by 10 on each game over, so the first continue costs 10 gems, the second 20 and so on,
     * for the life of the activity.
     */
    int continuePrice = 0;

    boolean enoughGems = false;

    /**
     * Drives the fall loop: mUpdateTimeTask calls animateview, which reposts it while the game
     * runs.
     */
    final Handler mHandler = new Handler();

    // Create runnable for posting
    final Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            animateview();
        }
    };

    /**
     * Shares the score as plain text through the system chooser. Analytics receive the score in
     * buckets of ten, so 47 is logged as "4".
     */
    public void sharePressed() {
        gameParams.put("Tranche de score par 10", "" + (score / 10));
        Helper.logEventAnalytics(this, "Share pressed", gameParams);
        FirebaseHelper.getShared().playerSetBool(true, "sharepressed");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.idid) + " " + score + " " + getString(R.string.attapmath));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.sharewith)));
    }

    /**
     * Credits the offered gems and hides the popup. forceHideGetGemsView removes the pending hide
     * task, so a captured offer is not also counted as missed.
     */
    private void getExtraGemsButtonPressed() {
        Log.e("TapMath", "gem pressed");
        if (!SOUNDOFF)
            soundPool.play(soundCouiccouic, 0.5f, 0.5f, 0, 0, 1);
        Helper.setGemsNumber(Helper.getGemsNumber() + gemsToWin);
        forceHideGetGemsView();
        Helper.logEventAnalytics(this, "gem captured", null);
        FirebaseHelper.getShared().playerIncrementKey("gemscaptured");
    }

    /**
     * Hides the gem offer without counting a miss, because the delayed hideGetGemsTask is removed
     * before it can run.
     */
    private void forceHideGetGemsView() {
        hideGetGemsHandler.removeCallbacks(hideGetGemsTask);
        getGemsView.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs from hideGetGemsTask when the 4000 ms delay ends without a tap, and counts the offer as
     * missed.
     */
    private void hideGetGemsView() {
        getGemsView.setVisibility(View.INVISIBLE);
        FirebaseHelper.getShared().playerIncrementKey("gemsmissed");
    }

    /**
     * Shows the offer and starts the 4000 ms countdown after which hideGetGemsTask removes it.
     */
    private void showGetGemsView() {
        getGemsLabel.setText(String.format(Locale.getDefault(), "%d", gemsToWin));
        getGemsView.setVisibility(View.VISIBLE);
        hideGetGemsHandler.postDelayed(hideGetGemsTask, 4000);
    }

    /**
     * Raises continuePrice before showing it, so the price displayed is the one
     * continueButtonPressed will charge.
     */
    private void showContinueView() {
        continueLabel.setText(getString(R.string.tapmathcontinue));
        continuePrice += 10;
        continueGemLabel.setText(String.format(Locale.getDefault(), "%d", continuePrice));
        Fonctions.appearfrombottomwithovershoot(continueView, 100, 0.8f);
    }

    /**
     * Charges continuePrice and resumes the game if the player has enough gems; otherwise the tap
     * does nothing. The frame is pulled up by 360 px on a tablet (isIpad) or 180 px otherwise,
     * with a floor of 0. A new question is asked, which also clears findepartie. The buttons
     * become clickable again, and the fall loop restarts after 500 ms.
     */
    private void continueButtonPressed() {
        enoughGems = (Helper.getGemsNumber() >= continuePrice);
        if (enoughGems) {
            Helper.setGemsNumber(Helper.getGemsNumber() - continuePrice);

            continueView.setVisibility(View.INVISIBLE);
            gameoverView.setVisibility(View.INVISIBLE);
            popupView.setVisibility(View.INVISIBLE);
            FirebaseHelper.getShared().playerIncrementKey("continue");
            Helper.logEventAnalytics(this, "Continue", null);
            if (isIpad()) {
                cadrepositiony = cadrepositiony - 360;
            } else {
                cadrepositiony = cadrepositiony - 180;
            }
            // Clamped so a frame that had only fallen a little does not move above the top of its
            // parent.
            if (cadrepositiony < 0)
                cadrepositiony = 0;
            RelativeLayout.LayoutParams curParams = (RelativeLayout.LayoutParams) cadreView.getLayoutParams();
            curParams.setMargins(curParams.leftMargin, (int) cadrepositiony, curParams.rightMargin, curParams.bottomMargin);
            cadreView.setLayoutParams(curParams);
            initializeQuestion();
            button1.setEnabled(true);
            button2.setEnabled(true);
            showAnswerButtons();
            // launchEndGame removed the loop's callbacks, so the loop must be posted again here;
            // the 500 ms gives a short pause before the frame falls.
            mHandler.postDelayed(mUpdateTimeTask, 500);
        }

    }

    /**
     * Undoes the hiding and click blocking done by launchEndGame.
     */
    private void showAnswerButtons() {
        cadreView.setVisibility(View.VISIBLE);
        scoretext.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        button1.setClickable(true);
        button2.setClickable(true);
    }

    /**
     * Reads the stored best score for the current mode. The mode is mapped to a criterion (easy 1,
     * hardcore 2, anything else 0), and the method returns the third column (index 2) of the first
     * row that getContactsSortedbyscore gives back, or 0 when the cursor is empty.
     */
    int gethighscore() {
        Cursor cursor;
        int returnscore;
        int mygameciteria;

        if (gameMode == GameMode.easy) {
            mygameciteria = 1;
        } else {
            mygameciteria = 0;
        }
        if (gameMode == GameMode.hardcore) {
            mygameciteria = 2;
        }

        DBAdapter db = new DBAdapter(this);
        db.open();
        cursor = db.getContactsSortedbyscore(mygameciteria);
        if (cursor.moveToFirst()) { //data?
            returnscore = cursor.getInt(2);
        } else {
            returnscore = 0;
        }
        cursor.close();
        db.close();
        return returnscore;
    }

    /**
     * Averages column 2 over every row returned by getContacts(true) with integer division, then
     * logs the average in buckets of ten. For scores 12, 25 and 30 the total is 67, the average
     * 22, and the bucket "2". With no rows the average stays 0.
     */
    void generatereport() {
        Cursor cursor;
        DBAdapter db = new DBAdapter(this);
        db.open();
        cursor = db.getContacts(true);

        int moyennescore = 0;
        int totalscore;
        if (cursor.moveToFirst()) { //data?
            totalscore = 0;
            do {
                totalscore += cursor.getInt(2);
            } while (cursor.moveToNext());
            if (cursor.getCount() != 0)
                moyennescore = totalscore / cursor.getCount();
        }
        cursor.close();
        db.close();
        gameParams.put("Tranche de score moyen par 10", "" + (moyennescore / 10));
        // launchEndGame has already stored the incremented gamecount, so the event name carries
        // the milestone just reached, for example "Report at game 5".
        Helper.logEventAnalytics(this, "Report at game " + getSharedPreferences("myDataStorage", MODE_PRIVATE).getInt("gamecount", 0), gameParams);
    }

    /**
     * Inserts one database row for the finished game, holding the score, the current date and
     * time, the mode criterion (easy 1, hardcore 2, otherwise 0) and codeoperations.
     */
    void savescores() {
        DBAdapter db = new DBAdapter(this);
        Date thedate = new Date();
        DateFormat df = DateFormat.getDateTimeInstance();
        String dateString = df.format(thedate);
        db.open();

        int mygameciteria;
        if (gameMode == GameMode.easy) {
            mygameciteria = 1;
        } else {
            mygameciteria = 0;
        }
        if (gameMode == GameMode.hardcore) {
            mygameciteria = 2;
        }

        db.insertContact("Player 1", score, dateString, "0", "0", "" + mygameciteria, "0", "" + codeoperations);
        db.close();

        // A per-mode best score is kept in securePrefs only for the all-operations setup, and it
        // is overwritten only when the new score is higher.
        if (codeoperations == 7) {
            SharedPreferences.Editor scoreEditor = securePrefs.edit();
            String highScorePrefKey = "highscoretosave";
            if (gameMode == GameMode.easy) highScorePrefKey = "highscoretosaveeasy";
            if (gameMode == GameMode.hardcore) highScorePrefKey = "highscoretosavehardcore";

            int hightestScore = securePrefs.getInt(highScorePrefKey, 0);
            if (score > hightestScore) scoreEditor.putInt(highScorePrefKey, score);
            scoreEditor.apply();
        }
    }

    /**
     * Ends the round: it encodes the setup, stops the loop, shows the popup and continue offer,
     * updates the game count, logs analytics and saves the score. Both testeResultat and
     * animateview can call it.
     */
    void launchEndGame() {
        forceHideGetGemsView();
        // Bit mask of the setup: addition 1, subtraction 2, multiplication 4, and tables 2 to 9
        // map to 16 up to 2048. All three operations with no table gives 7; tables 3 and 5 alone
        // give 32 + 128 = 160. Any table flag therefore keeps the mask away from 7.
        codeoperations = 0;
        if (avecoperande[0]) codeoperations = 1;
        if (avecoperande[1]) codeoperations = codeoperations + 2;
        if (avecoperande[2]) codeoperations = codeoperations + 4;

        if (tablemode[2]) codeoperations = codeoperations + 16;
        if (tablemode[3]) codeoperations = codeoperations + 32;
        if (tablemode[4]) codeoperations = codeoperations + 64;
        if (tablemode[5]) codeoperations = codeoperations + 128;
        if (tablemode[6]) codeoperations = codeoperations + 256;
        if (tablemode[7]) codeoperations = codeoperations + 512;
        if (tablemode[8]) codeoperations = codeoperations + 1024;
        if (tablemode[9]) codeoperations = codeoperations + 2048;

        endingtime = System.currentTimeMillis();

        if (!SOUNDOFF)
            soundPool.play(soundbulbhorn, 0.5f, 0.5f, 0, 0, 1);

        // Set before anything else so a tick that is already queued does nothing, and so
        // animateview stops reposting after calling this method.
        findepartie = true;
        scoretext.setVisibility(View.INVISIBLE);
        mHandler.removeCallbacks(mUpdateTimeTask);
        scorefinaltext.setText(String.format(Locale.getDefault(), "%d", score));
        // the high score is only tracked when all three operations are enabled
        if (codeoperations == 7) {
            // The best score is read before savescores inserts this game's row, so the current
            // score is compared with earlier games only.
            myrecord = gethighscore();
            if (score > myrecord) {
                highscoreView.setImageDrawable(Helper.customGetDrawable(this, R.drawable.highscorebleu));
                myrecord = score;
                String firebaseHighscoreString = "highscore";
                if (gameMode == GameMode.hardcore) {
                    firebaseHighscoreString = "highscore_hardcore";
                } else if (gameMode == GameMode.easy) {
                    firebaseHighscoreString = "highscore_easymode";
                }
                FirebaseHelper.getShared().playerSetInt(score, firebaseHighscoreString);
            }
            highscoretext.setText(String.format(Locale.getDefault(), "%d", myrecord));
        } else {
            highscoretext.setVisibility(View.INVISIBLE);
            highscoreView.setVisibility(View.INVISIBLE);
        }

        cadreView.setVisibility(View.INVISIBLE);
        Fonctions.appearfromtopwithovershoot(popupView, 800, 0.8f);
        gameoverView.setVisibility(View.VISIBLE);

        button1.setClickable(false);
        button2.setClickable(false);
        backButton.setVisibility(View.INVISIBLE);
        popupView.setVisibility(View.VISIBLE);
        gameOverGemsLabel.setText(String.format(Locale.getDefault(), "%d", Helper.getGemsNumber()));
        // Each game over raises continuePrice by 10 before the offer is shown.
        showContinueView();

        // Counts finished games across sessions in the "myDataStorage" preferences.
        SharedPreferences dataStorage = getSharedPreferences("myDataStorage", MODE_PRIVATE);
        SharedPreferences.Editor editor = dataStorage.edit();

        int gamecount = dataStorage.getInt("gamecount", 0);

        gamecount++;
        editor.putInt("gamecount", gamecount);
        editor.apply();

        // A report is logged only at these exact counts; from the 40th game on, those milestones
        // also subscribe the device to the "morethan40" push channel.
        if (gamecount == 5 || gamecount == 15 || gamecount == 40 || gamecount == 80 || gamecount == 200 || gamecount == 500) {
            generatereport();
            if (gamecount >= 40)
                Fonctions.subscribeToPushChannel("morethan40");
        }

        gameParams.put("Score /10", "" + (score / 10));
        gameParams.put("codeoperations", "" + codeoperations);
        String eventName = gameMode == GameMode.hardcore ? "Tap game hardcore finished" : "Tap game finished";
        if (gameMode == GameMode.easy) eventName = "Tap game easy finished";
        FirebaseHelper.getShared().playerIncrementKey("games");
        Helper.logEventAnalytics(this, eventName, gameParams);

        // Runs last, so gethighscore above did not yet see this game's row.
        savescores();
    }

    /**
     * Shows a single digit from 0 to 9 as an image; any other value falls to default and leaves
     * the image unchanged.
     */
    void affichelenombredansimage(int mynombre, ImageView myimage) {
        switch (mynombre) {
            case 0:
                myimage.setImageResource(R.drawable.numbers8bit_0);
                break;
            case 1:
                myimage.setImageResource(R.drawable.numbers8bit_1);
                break;
            case 2:
                myimage.setImageResource(R.drawable.numbers8bit_2);
                break;
            case 3:
                myimage.setImageDrawable(Helper.customGetDrawable(this, R.drawable.numbers8bit_3));
                break;
            case 4:
                myimage.setImageDrawable(Helper.customGetDrawable(this, R.drawable.numbers8bit_4));
                break;
            case 5:
                myimage.setImageDrawable(Helper.customGetDrawable(this, R.drawable.numbers8bit_5));
                break;
            case 6:
                myimage.setImageDrawable(Helper.customGetDrawable(this, R.drawable.numbers8bit_6));
                break;
            case 7:
                myimage.setImageDrawable(Helper.customGetDrawable(this, R.drawable.numbers8bit_7));
                break;
            case 8:
                myimage.setImageDrawable(Helper.customGetDrawable(this, R.drawable.numbers8bit_8));
                break;
            case 9:
                myimage.setImageDrawable(Helper.customGetDrawable(this, R.drawable.numbers8bit_9));
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new question: it picks operands and the result, draws both digit images, and places
     * the correct answer on one of the two buttons with a wrong value on the other. It also resets
     * findepartie and may show the gem offer. testeResultat later compares the button text, not
     * the images, with resultatString.
     */
    void initializeQuestion() {
        timedebut = System.currentTimeMillis();
        int numeroop = aleatoireint(0, 2);

        // A new offer can only appear once the previous one has been hidden.
        if (getGemsView.getVisibility() == View.INVISIBLE && Helper.decideForGemViewShouldShow()) {
            gemsToWin = Helper.decideForGemViewGemsToShow();
            showGetGemsView();
        }

        // Times-table mode. At least one of tablemode[2] to tablemode[9] must be true, or the
        // do-while never ends. The chosen table is multiplied by a factor between 1 and 9.
        if (tablemode[0]) {
            do {
                nbA = aleatoireint(2, 9);
            } while (!tablemode[nbA]);
            nbB = aleatoireint(1, 9);
            resultat = nbA * nbB;
            operandelabel.setText("x");
            // Swaps the factors half the time, so the table number appears on either side.
            if (aleatoireint(0, 1) == 1) {
                int sauve = nbA;
                nbA = nbB;
                nbB = sauve;
            }

        } else {
            // Draws operation indices until an enabled one comes up; at least one avecoperande
            // flag must be set or this loop never ends.
            boolean choixop = true;
            while (choixop) {
                numeroop = aleatoireint(0, 2);
                if (avecoperande[numeroop]) choixop = false;
            }

            // Draws fresh operands while the result equals the previous question's, so two
            // questions in a row never share an answer in this mode.
            choixop = true;
            while (choixop) {
                if (numeroop == 0) { // + 0
                    operandelabel.setText("+");
                    nbA = aleatoireint(bornedifficulte[niveaudifficulte][numeroop][0], bornedifficulte[niveaudifficulte][numeroop][1]);
                    nbB = aleatoireint(bornedifficulte[niveaudifficulte][numeroop][0], bornedifficulte[niveaudifficulte][numeroop][1]);
                    resultat = nbA + nbB;
                }

                if (numeroop == 1) {
                    nbA = aleatoireint(bornedifficulte[niveaudifficulte][numeroop][0], bornedifficulte[niveaudifficulte][numeroop][1]);
                    nbB = aleatoireint(bornedifficulte[niveaudifficulte][numeroop][0], bornedifficulte[niveaudifficulte][numeroop][1]);
                    // Operands are ordered so subtraction never gives a negative result.
                    if (nbA < nbB) {
                        int sauve = nbA;
                        nbA = nbB;
                        nbB = sauve;
                    }
                    operandelabel.setText("-");
                    resultat = nbA - nbB;
                }

                if (numeroop == 2) {//mul
                    nbA = aleatoireint(bornedifficulte[niveaudifficulte][numeroop][0], bornedifficulte[niveaudifficulte][numeroop][1]);
                    nbB = aleatoireint(bornedifficulte[niveaudifficulte][numeroop][0], bornedifficulte[niveaudifficulte][numeroop][1]);
                    operandelabel.setText("x");
                    resultat = nbA * nbB;
                }
                choixop = false;
                if (resultat == resultatprecedent) choixop = true;
                resultatprecedent = resultat;
            }


        }

        // Both strings feed testeResultat; reponseString is filled by the button handlers.
        resultatString = resultat + "";
        reponseString = "";

        // The first operand's units go into nbAu and its tens into nbAd, which is hidden below 10.
        // The second operand uses nbBd for its units when it has one digit, and nbBd and nbBu for
        // its tens and units when it has two.
        affichelenombredansimage(nbA % 10, nbAu);
        if (nbA < 10) {
            nbAd.setVisibility(View.INVISIBLE);
        } else {
            nbAd.setVisibility(View.VISIBLE);
            affichelenombredansimage(nbA / 10, nbAd);
        }

        if (nbB < 10) {
            affichelenombredansimage(nbB % 10, nbBd);
            nbBu.setVisibility(View.INVISIBLE);
        } else {
            affichelenombredansimage(nbB % 10, nbBu);
            affichelenombredansimage(nbB / 10, nbBd);
            nbBu.setVisibility(View.VISIBLE);
        }

        // The row range keeps wrong answers non-negative. For example, result 12 draws a row from
        // 0 to 11. With row 6 {-2, 1} the wrong answers are 10 and 13; if lavraiereponse is 1,
        // button 1 shows 10 and button 2 shows 12.
        int rangnumreponse;
        if (resultat <= 3) {
            rangnumreponse = aleatoireint(0, 5);
        } else {
            if (resultat <= 15) {
                rangnumreponse = aleatoireint(0, 11);
            } else {
                rangnumreponse = aleatoireint(0, 17);
            }
        }

        // Both buttons first get a wrong value; then one of them, chosen at random, is overwritten
        // with the correct result.
        for (int i = 0; i <= 1; i++) {
            faussereponse[i] = resultat + decalagesreponse[rangnumreponse][i];
            lesreponses[i] = "" + faussereponse[i];
        }

        button1text.setText(lesreponses[0]);
        button2text.setText(lesreponses[1]);
        // The values to draw as images on each button, tracking the same choice as the button
        // texts.
        int vraiereponse1 = faussereponse[0];
        int vraiereponse2 = faussereponse[1];
        int lavraiereponse = aleatoireint(0, 1);
        lesreponses[lavraiereponse] = resultat + "";
        if (lavraiereponse == 0) button1text.setText(lesreponses[0]);
        if (lavraiereponse == 1) button2text.setText(lesreponses[1]);
        if (lavraiereponse == 0) vraiereponse1 = resultat;
        if (lavraiereponse == 1) vraiereponse2 = resultat;

        findepartie = false;

        // All digit images are hidden first, because each value uses a different set: one digit
        // uses d, two use ubis and dbis, three use u, d and c.
        button1u.setVisibility(View.INVISIBLE);
        button1d.setVisibility(View.INVISIBLE);
        button1c.setVisibility(View.INVISIBLE);
        button2u.setVisibility(View.INVISIBLE);
        button2d.setVisibility(View.INVISIBLE);
        button2c.setVisibility(View.INVISIBLE);

        button1ubis.setVisibility(View.INVISIBLE);
        button1dbis.setVisibility(View.INVISIBLE);
        button2ubis.setVisibility(View.INVISIBLE);
        button2dbis.setVisibility(View.INVISIBLE);

        if (vraiereponse1 < 10) {
            affichelenombredansimage(vraiereponse1, button1d);
            button1d.setVisibility(View.VISIBLE);
        } else {
            if (vraiereponse1 < 100) {
                affichelenombredansimage(vraiereponse1 % 10, button1ubis);
                affichelenombredansimage(vraiereponse1 / 10, button1dbis);
                button1ubis.setVisibility(View.VISIBLE);
                button1dbis.setVisibility(View.VISIBLE);
            } else {
                // Three digits occur at higher levels, for example 20 x 20 = 400, or a wrong
                // answer of 99 + 10. For 107 the images show 7 in u, 0 in d and 1 in c.
                affichelenombredansimage(vraiereponse1 % 10, button1u);
                affichelenombredansimage((vraiereponse1 / 10) % 10, button1d);
                affichelenombredansimage(vraiereponse1 / 100, button1c);
                button1u.setVisibility(View.VISIBLE);
                button1d.setVisibility(View.VISIBLE);
                button1c.setVisibility(View.VISIBLE);
            }
        }

        if (vraiereponse2 < 10) {
            affichelenombredansimage(vraiereponse2, button2d);
            button2d.setVisibility(View.VISIBLE);
        } else {
            if (vraiereponse2 < 100) {
                affichelenombredansimage(vraiereponse2 % 10, button2ubis);
                affichelenombredansimage(vraiereponse2 / 10, button2dbis);
                button2ubis.setVisibility(View.VISIBLE);
                button2dbis.setVisibility(View.VISIBLE);
            } else {
                affichelenombredansimage(vraiereponse2 % 10, button2u);
                affichelenombredansimage((vraiereponse2 / 10) % 10, button2d);
                affichelenombredansimage(vraiereponse2 / 100, button2c);
                button2u.setVisibility(View.VISIBLE);
                button2d.setVisibility(View.VISIBLE);
                button2c.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One tick of the fall loop. The frame moves down by yspeed and the tick reposts itself after
     * 50 ms. When the bottom edge (top margin plus lpi.height) passes the bar's top margin,
     * launchEndGame runs. This tick still reposts once, but the next one sees findepartie and
     * stops.
     */
    void animateview() {
        if (!findepartie) {
            cadrepositiony = cadrepositiony + yspeed;
            if ((cadrepositiony + lpi.height) > lpboutonbleu.topMargin) {
                launchEndGame();

            }
            lpi.setMargins(0, (int) cadrepositiony, 0, 0);
            cadreView.setLayoutParams(lpi);
            mHandler.postDelayed(mUpdateTimeTask, 50);
        }
    }

    int score;

    /**
     * Compares the tapped text with the result. A match lifts the frame by increment, bounded
     * above by -decalageiphone4, adds a point (capped at 9999) and asks a new question; a mismatch
     * ends the game.
     */
    void testeResultat() {
        if (resultatString.equals(reponseString)) {
            cadrepositiony = cadrepositiony - increment;

            if (cadrepositiony < -decalageiphone4) cadrepositiony = -decalageiphone4;
            lpi.setMargins(0, (int) cadrepositiony, 0, 0);
            cadreView.setLayoutParams(lpi);
            score++;
            if (score >= 9999) score = 9999;
            scoretext.setText(String.format(Locale.getDefault(), "%d", score));
            if (!SOUNDOFF)
                soundPool.play(soundjump, 0.5f, 0.5f, 0, 0, 1);

            // Score rises by exactly one per answer, so each of these checks fires once per game.
            // Levels go from 0 to 0, then 1 in easy; from 1 to 2, then 3 in hardcore; and from 0
            // to 1, then 2 in the other mode.
            if (score == 10) {
                switch (gameMode) {
                    case easy:
                        niveaudifficulte = 0;
                        break;
                    case normal:
                        niveaudifficulte = 1;
                        break;
                    case hardcore:
                        niveaudifficulte = 2;
                        break;
                }
            }
            if (score == 30) {
                switch (gameMode) {
                    case easy:
                        niveaudifficulte = 1;
                        break;
                    case normal:
                        niveaudifficulte = 2;
                        break;
                    case hardcore:
                        niveaudifficulte = 3;
                        break;
                }

            }
            initializeQuestion();

        } else {
            launchEndGame();
        }
    }


    void setupVideoView() {
    }

    /**
     * Binds the views and handlers, then derives motion from the layout. This works only if
     * cadreView has a fixed height and boutonbleu a fixed top margin in its LayoutParams, since
     * those are read directly rather than measured. The fall loop itself is started by onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tapmath);
        cadreView = (RelativeLayout) findViewById(R.id.cadreView);
        popupView = (RelativeLayout) findViewById(R.id.popupView);
        boutonbleu = (RelativeLayout) findViewById(R.id.boutonbleu);

        button1text = (TextView) findViewById(R.id.button1text);
        button2text = (TextView) findViewById(R.id.button2text);
        scoretext = (TextView) findViewById(R.id.scoretext);
        operandelabel = (TextView) findViewById(R.id.operandelabel);
        scorefinaltext = (TextView) findViewById(R.id.scorefinaltext);
        highscoretext = (TextView) findViewById(R.id.highscoretext);
        highscoreView = (ImageView) findViewById(R.id.highscoreView);
        gameoverView = (ImageView) findViewById(R.id.gameoverView);

        nbAu = (ImageView) findViewById(R.id.nbAu);
        nbAd = (ImageView) findViewById(R.id.nbAd);
        nbBu = (ImageView) findViewById(R.id.nbBu);
        nbBd = (ImageView) findViewById(R.id.nbBd);
        button1c = (ImageView) findViewById(R.id.button1c);
        button1d = (ImageView) findViewById(R.id.button1d);
        button1u = (ImageView) findViewById(R.id.button1u);
        button2c = (ImageView) findViewById(R.id.button2c);
        button2d = (ImageView) findViewById(R.id.button2d);
        button2u = (ImageView) findViewById(R.id.button2u);

        button1dbis = (ImageView) findViewById(R.id.button1dbis);
        button1ubis = (ImageView) findViewById(R.id.button1ubis);
        button2dbis = (ImageView) findViewById(R.id.button2dbis);
        button2ubis = (ImageView) findViewById(R.id.button2ubis);

        continueView = (RelativeLayout) findViewById(R.id.continueView);
        getGemsView = (RelativeLayout) findViewById(R.id.getGemsView);
        gameOverGemsLabel = (TextView) findViewById(R.id.gameOverGemsLabel);
        continueLabel = (TextView) findViewById(R.id.continueLabel);
        continueGemLabel = (TextView) findViewById(R.id.continueGemLabel);
        getGemsLabel = (TextView) findViewById(R.id.getGemsLabel);
        getGemsButton = (Button) findViewById(R.id.getGemsButton);

        button1 = (Button) findViewById(R.id.button1);
        // Both answer buttons work the same way: each stores its own text as the answer and calls
        // testeResultat.
        button1.setOnClickListener(v -> {
            timefin = System.currentTimeMillis();
            reponseString = button1text.getText() + "";
            testeResultat();
        });

        button2 = (Button) findViewById(R.id.button2);
        button2.setOnClickListener(v -> {
            timefin = System.currentTimeMillis();
            reponseString = button2text.getText() + "";
            testeResultat();
        });

        popupokbutton = (Button) findViewById(R.id.popupokbutton);
        // The popup OK and back buttons both stop the fall loop before closing the activity.
        popupokbutton.setOnClickListener(v -> {
            if (!SOUNDOFF)
                soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1);
            mHandler.removeCallbacks(mUpdateTimeTask);
            finish();
        });

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> {
            if (!SOUNDOFF)
                soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1);
            mHandler.removeCallbacks(mUpdateTimeTask);
            finish();
        });

        sharebutton = (Button) findViewById(R.id.sharebutton);
        sharebutton.setOnClickListener(v -> {
            if (!SOUNDOFF)
                soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1);
            sharePressed();
        });

        getGemsButton.setOnClickListener(v -> getExtraGemsButtonPressed());
        continueView.setOnClickListener(v -> continueButtonPressed());

        ratebutton = (Button) findViewById(R.id.ratebutton);
        ratebutton.setOnClickListener(v -> {
            if (!SOUNDOFF)
                soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(LINKTOSTORE));
            gameParams.put("origin", "end game");
            Helper.logEventAnalytics(getApplicationContext(), "Rating launched", gameParams);
            FirebaseHelper.getShared().playerSetBool(true, "ratinglaunched");
            startActivity(intent);

        });

        lpi = (RelativeLayout.LayoutParams) cadreView.getLayoutParams();
        lpboutonbleu = (RelativeLayout.LayoutParams) boutonbleu.getLayoutParams();

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/8bitoperator.ttf");
        button1text.setTypeface(font);
        button2text.setTypeface(font);
        scoretext.setTypeface(font);
        scorefinaltext.setTypeface(font);
        highscoretext.setTypeface(font);
        popupokbutton.setTypeface(font);

        button1text.setTextColor(Color.argb(0, 255, 255, 0));
        popupView.setVisibility(View.INVISIBLE);
        gameoverView.setVisibility(View.INVISIBLE);

        score = 0;
        scoretext.setText(String.format(Locale.getDefault(), "%d", score));

        reponseString = "";
        resultatString = "";
        cadrepositiony = 0;

        yspeed = 3;
        initializeQuestion();
        startingtime = System.currentTimeMillis();
        // The distance to fall divided by 296 ticks (14800 / 50), or about 14.8 s at 20 ticks per
        // second from the top. For a 740 px gap that is 2.5 px per tick. Easy scales this by 0.55
        // (about 26.9 s) and hardcore by 1.125 (about 13.2 s).
        yspeed = ((lpboutonbleu.topMargin - lpi.height) * 50) / (14800f);

        ImageView levelView = (ImageView) findViewById(R.id.levelView);

        levelView.setVisibility(View.INVISIBLE);
        if (gameMode == GameMode.easy) {
            yspeed = yspeed * 0.55f;
            levelView.setImageDrawable(Helper.customGetDrawable(this, R.drawable.easy));
            levelView.setVisibility(View.VISIBLE);
        }
        if (gameMode == GameMode.hardcore) {
            yspeed = yspeed * 1.125f;
            levelView.setImageDrawable(Helper.customGetDrawable(this, R.drawable.hard));
            levelView.setVisibility(View.VISIBLE);
        }

        niveaudifficulte = 0;
        if (gameMode == GameMode.hardcore) niveaudifficulte = 1;

        // Each correct answer lifts the frame by 22/354 of the gap, about 6.2%. In the default
        // mode that buys 22 x 296 / 354, about 18.4 ticks or 0.92 s. Easy also raises the lift by
        // 1.18, so one answer buys about 39.5 ticks (2 s); hardcore buys about 16.4 ticks (0.82
        // s).
        increment = (22 * (lpboutonbleu.topMargin - lpi.height)) / (354f);
        if (gameMode == GameMode.easy) increment = 1.18f * increment;

        gameParams = Helper.getAnalyticsParams(this);

        // Both overlays start hidden; initializeQuestion shows the gem offer only while it is
        // invisible.
        getGemsView.setVisibility(View.INVISIBLE);
        continueView.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes the pending tick so animateview cannot run after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The frame does not fall while the game is hidden. onResume starts the loop again.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first tick comes 50 ms after resume, the same rate animateview reposts at. A tick
        // still pending is dropped first, so only one loop runs.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 1000 / 20);
    }
}
