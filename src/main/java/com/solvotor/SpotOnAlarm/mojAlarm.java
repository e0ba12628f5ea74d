/*
 * Holds one alarm's four values as given to the constructor; only upaljen can change afterwards,
 * the other three being final.
 */
package com.solvotor.SpotOnAlarm;

class mojAlarm {

    final String imeKavera;
    final String vrijemeAlarma;
    final String dani;
    boolean upaljen;

    mojAlarm(String imeKavera, String vrijemeAlarma, String dani, boolean upaljen) {
        this.imeKavera = imeKavera;
        this.vrijemeAlarma = vrijemeAlarma;
        this.dani = dani;
        this.upaljen = upaljen;
    }

}
