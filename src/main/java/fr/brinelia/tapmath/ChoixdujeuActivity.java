/*
 * Lets the player pick operations and multiplication tables, with each check box writing straight
 * into MainActivity's static arrays avecoperande and tablemode. A mode button then stores
 * MainActivity.gameMode and starts TapMath. The arrays are static, so the choices outlive this
 * screen, and every box reads its array when the screen is created so it shows the current choice.
 */
package fr.brinelia.tapmath;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import fr.brinelia.tapmath.model.GameMode;

import static fr.brinelia.tapmath.MainActivity.avecoperande;
import static fr.brinelia.tapmath.MainActivity.tablemode;

/**
 * The game-choice screen: the operations, the multiplication tables, then one button per mode
 * that starts the game.
 */
public class ChoixdujeuActivity extends AppCompatActivity {

    /**
     * Index i of avecoperande belongs to operandeIds[i], so slot 0 is plus, 1 is minus and 2 is
     * times.
     */
    final int[] operandeIds = {R.id.checkplus, R.id.checkminus, R.id.checkfois};
    /**
     * tableIds[i] is the table i + 2, so tablemode slots 2 to 9 hold the tables and slot 0 holds
     * the mode flag.
     */
    final int[] tableIds = {R.id.checktable2, R.id.checktable3, R.id.checktable4, R.id.checktable5,
            R.id.checktable6, R.id.checktable7, R.id.checktable8, R.id.checktable9};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choixdujeu);

        setModeButton(R.id.easybutton, GameMode.easy);
        setModeButton(R.id.normalbutton, GameMode.normal);
        setModeButton(R.id.hardcorebutton, GameMode.hardcore);

        for (int i = 0; i < operandeIds.length; i++) {
            // Copied to a final local so each listener keeps its own index instead of the loop
            // variable.
            final int operande = i;
            final CheckBox box = (CheckBox) findViewById(operandeIds[i]);
            box.setChecked(avecoperande[operande]);
            box.setOnClickListener(v -> {
                Helper.playClickSound();
                avecoperande[operande] = box.isChecked();
                // TapMath needs at least one operation: the last checked one stays checked.
                if (!avecoperande[0] && !avecoperande[1] && !avecoperande[2]) {
                    avecoperande[operande] = true;
                    box.setChecked(true);
                }
            });
        }

        for (int i = 0; i < tableIds.length; i++) {
            // For example, i = 5 gives table 7, so this box reads and writes tablemode[7].
            final int table = i + 2;
            final CheckBox box = (CheckBox) findViewById(tableIds[i]);
            box.setChecked(tablemode[table]);
            box.setOnClickListener(v -> {
                Helper.playClickSound();
                tablemode[table] = box.isChecked();
                // tablemode[0] turns the table mode on while any table is checked.
                tablemode[0] = false;
                // The flag is recomputed from all eight tables, so unchecking 7 while 3 is still
                // checked keeps table mode on.
                for (int n = 2; n <= 9; n++) {
                    if (tablemode[n]) tablemode[0] = true;
                }
            });
        }

        Button backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> {
            Helper.playClickSound();
            finish();
        });
    }

    private void setModeButton(int id, final GameMode mode) {
        Button button = (Button) findViewById(id);
        button.setOnClickListener(v -> {
            Helper.playClickSound();
            // The mode reaches the game only through this static field; the intent below carries
            // no extra.
            MainActivity.gameMode = mode;
            Intent intentTapmath = new Intent(this, TapMath.class);
            // The game opens without a transition animation.
            intentTapmath.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intentTapmath);
            // The game returns to the main menu, which then lists its score.
            finish();
        });
    }
}
