/*
 * The three game modes; declaration order gives them ordinals 0, 1 and 2.
 */
package fr.brinelia.tapmath.model;

public enum GameMode {
    normal,
    easy,
    hardcore
}
