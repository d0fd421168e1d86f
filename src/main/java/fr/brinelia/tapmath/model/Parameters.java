package fr.brinelia.tapmath.model;

public class Parameters {

    // A gem offer shows about once every gemFrequency + 1 questions.
    public static int gemFrequency = 9;
}
