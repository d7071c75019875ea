/*
 * Keeps an ordered list of playback entries and a cursor that walks them. appendAudio and
 * prependAudio check a VoiceMessage, map it to a wav file name, store a SettingRow titled with
 * that name and record the file's id in loadedFiles, while appendCustom stores a row that carries
 * text in its detail instead. next() hands out rows from the cursor until isExhausted(), and
 * reset() rewinds the cursor and passes the whole list to AudioListPlayer.play.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

final class AudioList{
    /**
     * SettingRow entries in play order; file entries carry the file name as title, custom entries
     * carry text as detail.
     */
    private ArrayList items;
    /**
     * Position of the row next() returns; a value equal to or past items.size() means the list is
     * exhausted.
     */
    private int index;
    private boolean looping;
    private boolean stopped;
    private final boolean enabled;
    /**
     * Ids from AppUtils.fileIdFor for every file entry added; being a set, adding the same file
     * twice records one id.
     */
    private Set loadedFiles;
    private boolean hasCustomEntry;
    /**
     * Becomes true once KeepAliveSilence is appended or prepended, and nothing in this class sets
     * it back.
     */
    private boolean keepAlive;
    private DelayedTaskQueue taskQueue;

    AudioList(){
        super();
        items=new ArrayList();
        index=0;
        looping=false;
        stopped=false;
        enabled=true;
        loadedFiles=new HashSet();
        hasCustomEntry=false;
        keepAlive=false;
    }
    private void appendFile(String filename){
        SettingRow item;
        item=new SettingRow();
        item.setTitle(filename);
        items.add(item);
        String fileID=AppUtils.fileIdFor(filename);
        loadedFiles.add(fileID);
    }
    /**
     * Most messages map to a fixed name, while NoVoiceInstalled, Stopped, Start, Stop and Lap
     * insert LanguageManager.getSupportedLanguage() into a pattern, so a language code of de turns
     * Start into start_de.wav. Any other message yields null, which callers log instead of adding
     * a row.
     */
    private String fileNameFor(VoiceMessage id){
        String result=null;
        switch(id){
            case Intro:
                result="intro.wav";
                break;
            case IntroInterval:
                result="intro_interval.wav";
                break;
            case IntroLap:
                result="intro_lap.wav";
                break;
            case IntroSplit:
                result="intro_split.wav";
                break;
            case IntroStart:
                result="intro_start.wav";
                break;
            case IntroStop:
                result="intro_stop.wav";
                break;
            case IntroTargetGoFaster:
                result="intro_target_go_faster.wav";
                break;
            case IntroTargetGoSlower:
                result="intro_target_go_slower.wav";
                break;
            case IntroTargetOK:
                result="intro_target_ok.wav";
                break;
            case KeepAliveSilence:
                result="keep_alive_silence.wav";
                break;
            case NoVoiceInstalled:
                result=AppUtils.format("no_voice_installed_%s.wav",LanguageManager.getSupportedLanguage());
                break;
            case SpaceBluetooth:
                result="spaceBluetooth.wav";
                break;
            case Stopped:
                result=AppUtils.format("stopped_%s.wav",LanguageManager.getSupportedLanguage());
                break;
            case Space:
                result="space.wav";
                break;
            case Start:
                result=AppUtils.format("start_%s.wav",LanguageManager.getSupportedLanguage());
                break;
            case Stop:
                result=AppUtils.format("stop_%s.wav",LanguageManager.getSupportedLanguage());
                break;
            case Lap:
                result=AppUtils.format("lap_%s.wav",LanguageManager.getSupportedLanguage());
                break;
            default:
                break;
        }
        return result;
    }
    /**
     * Inserts at the front without moving index, so once rows have been consumed the cursor lands
     * one row earlier than before: with rows A, B, C and index 2, prepending X makes the next call
     * return B instead of C.
     */
    private void prependFile(String filename){
        SettingRow item;
        item=new SettingRow();
        item.setTitle(filename);
        items.add(0,item);
        String fileID=AppUtils.fileIdFor(filename);
        loadedFiles.add(fileID);
    }
    private void rewind(){
        index=0;
    }
    /**
     * The id must pass VoiceMessage.isValid; otherwise only a log line is written and the list is
     * unchanged.
     */
    void appendAudio(VoiceMessage audioListFileID){
        if(VoiceMessage.isValid(audioListFileID)){
            if(!keepAlive){
                if(audioListFileID == VoiceMessage.KeepAliveSilence){
                    keepAlive=true;
                }
            }
            String filename=fileNameFor(audioListFileID);
            if(filename != null){
                appendFile(filename);
            }else{
                ApplicationLog.logFormatted("AudioList appendAudioListFileID","no filename for %d",audioListFileID.getCode());
            }
        }else{
            ApplicationLog.logPair("AudioList appendAudioListFileID","invalid audioListFileID");
        }
    }
    /**
     * Custom rows add no file id to loadedFiles; they only raise hasCustomEntry.
     */
    void appendCustom(String text){
        SettingRow item;
        item=new SettingRow();
        item.setDetail(text);
        items.add(item);
        hasCustomEntry=true;
    }
    boolean isExhausted(){
        return index >= items.size();
    }
    boolean isLooping(){
        return looping;
    }
    boolean isStopped(){
        return stopped;
    }
    void setLooping(boolean looping){
        this.looping=looping;
    }
    void setStopped(boolean stopped){
        this.stopped=stopped;
    }
    ArrayList getItems(){
        return items;
    }
    /**
     * Returns the row at the cursor and then advances it, or null once all rows are used; rows
     * stay in the list, so rewinding makes them available again.
     */
    SettingRow next(){
        SettingRow result;
        if(!isExhausted()){
            result=(SettingRow)items.get(index++);
        }else{
            result=null;
        }
        return result;
    }
    /**
     * The cursor goes back to 0 before play so the player starts from the first row.
     */
    void reset(){
        rewind();
        AudioListPlayer.play(this);
    }
    void prependAudio(VoiceMessage audioListFileID){
        if(VoiceMessage.isValid(audioListFileID)){
            if(!keepAlive){
                if(audioListFileID == VoiceMessage.KeepAliveSilence){
                    keepAlive=true;
                }
            }
            String filename=fileNameFor(audioListFileID);
            if(filename != null){
                prependFile(filename);
            }else{
                ApplicationLog.logFormatted("AudioList prependAudioListFileID","no filename for %d",audioListFileID.getCode());
            }
        }else{
            ApplicationLog.logPair("AudioList prependAudioListFileID","invalid audioListFileID");
        }
    }
    boolean isKeepAlive(){
        return keepAlive;
    }
    void release(){
    }
    final static void initLog(){
        ApplicationLog.logDebug("AudioList init");
    }
    final static void shutdown(){
    }
    /**
     * The same level goes to the player as volume and to TtsSpeaker as pitch.
     */
    final static void setVolume(float level){
        AudioListPlayer.setVolume(level);
        TtsSpeaker.setPitch(level);
    }
    /**
     * Each row is copied through SettingRow's copy constructor and loadedFiles gets its own set,
     * so later adds on either list do not show in the other; the cursor is kept, so the copy
     * resumes where the source stood.
     */
    AudioList(final AudioList source){
        items=new ArrayList();
        for(SettingRow item : (ArrayList<SettingRow>)source.items){
            items.add(new SettingRow(item));
        }
        index=source.index;
        looping=source.looping;
        stopped=source.stopped;
        enabled=source.enabled;
        loadedFiles=new HashSet();
        loadedFiles.addAll(source.loadedFiles);
        hasCustomEntry=source.hasCustomEntry;
        keepAlive=source.keepAlive;
        taskQueue=null;
    }
}
