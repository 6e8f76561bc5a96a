/*
 * Lists the item kinds that floor cells and actors hold or carry; NOITEM means no item.
 */
package valvomex;

public enum Item
{
    NOITEM,
    KEY_RED,
    KEY_GREEN,
    KEY_BLUE,
    KEY_YELLOW,
    MONEY,
    BOMB,
    BOWLBALL,
    DIABALL,
    RUNNER,
    SHIELD,
    SEPULKA,
    DIAMANT,
    HOUR_GLASS,
    MAGNET       // магнит, спрайт 205
};
