/*
 * Init listener for the service's TextToSpeech engine: on success it sets the engine held in
 * `service.tts` to Simplified Chinese at normal speech rate, and on ERROR it only logs.
 */
package com.syvemex.pet;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

class Tts implements TextToSpeech.OnInitListener {

    final PetService service;

    Tts(PetService service) {
        this.service = service;
    }

    @Override
    public void onInit(int i) {
        try { if(i==TextToSpeech.ERROR){ Log.d("PetW","ttsFail"); return;} TextToSpeech t=service.tts; if(t!=null){ t.setLanguage(Locale.SIMPLIFIED_CHINESE); t.setSpeechRate(1.0f); Log.d("PetW","ttsOk"); } }catch(Throwable t2){}
    }
}
