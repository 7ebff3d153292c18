/*
 * Event holding a single int tab index, set once through the constructor and read back through
 * getTab.
 */
package com.alvitra.patient.domain.event.mall;

public class ShopToMallClassEvent {

    //跳到的tab
    private int tab;

    public ShopToMallClassEvent(int tab){
        this.tab = tab;
    }

    public int getTab(){
        return this.tab;
    }

}
