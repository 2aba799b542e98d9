/*
 * List entry that holds an id, a title, a help text and a selected flag; the flag starts false and
 * changes only through setSelected.
 */
package com.meldetec.rutando.visita_siguenza.gps;

public class Option {
    /**
     * This id is also the adapter's item id and the value put in the result Bundle under optionId.
     */
    protected int optionId;
    private String title;
    private boolean selected;
    private String help;


    public Option(int optionId, String title, String help) {
        this.optionId = optionId;
        this.selected = false;
        this.title = title;
        this.help = help;
    }

    public String getTitle() {
        return this.title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    String getHelp() {
        return help;
    }

    public int getOptionId() {
        return optionId;
    }


    boolean isSelected() {
        return selected;
    }
}
