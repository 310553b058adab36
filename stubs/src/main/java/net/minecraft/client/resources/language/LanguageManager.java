// Stand-in for the game's net.minecraft.client.resources.language.LanguageManager, written from this mod's calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() { return selected; }

    public void setSelected(String code) {
        this.selected = code;
        I18n.loadLanguage(code);
    }
}
