/*
 * A settings dialog with two toggles, one for listening to camera audio and one for two-way chat,
 * whose combined state is reported as a single integer code. The caller builds it with the
 * device's two-way capability and the current audio and chat states, and registers an
 * AudioDialogResult callback. onCreate inflates the layout and wires the listeners. Pressing save
 * turns the toggle pair into the code, hands it to the callback and closes the dialog.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

import com.sysavia.channel_vision_nvr_2.R;

public class AudioDialog extends Dialog {
	
	private Context mContext;
	private boolean is2wayAudio;
	private boolean isAudioPlay;
	private boolean isChatPlay;
	private ToggleButton audioToggleButton;
	private ToggleButton chatToggleButton;
	private Button saveButton;
	private AudioDialogResult mDialogResult;
	private boolean audioToggleStatus;
	private boolean chatToggleStatus;
	
    /**
     * audio decides only whether the chat toggle is shown, while audioplay and chatplay are
     * applied as the toggles' starting checked states in onCreate.
     */
    protected AudioDialog(Context context,boolean audio,boolean audioplay,boolean chatplay) {
            super(context);
            mContext = context;
            is2wayAudio = audio;
            isAudioPlay = audioplay;
            isChatPlay = chatplay;
    }
	/**
	 * Copies the toggle's checked state into audioToggleStatus on every click. The save path reads
	 * the buttons directly, not this field.
	 */
	private View.OnClickListener audioToggleListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			if(audioToggleButton.isChecked()){
				audioToggleStatus = true;
			}else{
				audioToggleStatus = false;
			}				
		}};
	private View.OnClickListener chatToggleListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			if(chatToggleButton.isChecked()){
				chatToggleStatus = true;
			}else{
				chatToggleStatus = false;
			}				
		}};
	/**
	 * The toggles can only be touched after onCreate has assigned them, so this never runs on null
	 * buttons.
	 */
	private View.OnClickListener saveButtonListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(mContext, SingleIPCamView.class);
			int TwoWayaudioStatus = 0;
			// The four branches cover every pair of states, giving audio+chat = 1, audio only = 2,
			// chat only = 3 and neither = 0.
			if((audioToggleButton.isChecked()) && (chatToggleButton.isChecked())){
				intent.putExtra("TwoWayaudioStatus", 1);
				TwoWayaudioStatus = 1;
			}
			else if((audioToggleButton.isChecked()) && (!chatToggleButton.isChecked())){
				intent.putExtra("TwoWayaudioStatus", 2);		
				TwoWayaudioStatus = 2;
			}
			else if((!audioToggleButton.isChecked()) && (chatToggleButton.isChecked())){
				intent.putExtra("TwoWayaudioStatus", 3);	
				TwoWayaudioStatus = 3;
			}
			else if((!audioToggleButton.isChecked()) && (!chatToggleButton.isChecked())){
				intent.putExtra("TwoWayaudioStatus", 0);
				TwoWayaudioStatus = 0;
			}
			// With no callback registered the choice is simply dropped, but the dialog still
			// closes.
			if(mDialogResult != null ) {
				mDialogResult.finish(TwoWayaudioStatus);
			}
			// Dismissal comes after the callback, so the receiver gets the code while the dialog
			// is still showing.
			AudioDialog.this.dismiss();
			
		}};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.audio_dialog);            
            audioToggleButton = (ToggleButton) findViewById(R.id.audio_push);
            chatToggleButton = (ToggleButton) findViewById(R.id.chat_push);
            saveButton = (Button) findViewById(R.id.saveButton);
            audioToggleButton.setOnClickListener(audioToggleListener);
            chatToggleButton.setOnClickListener(chatToggleListener);
            saveButton.setOnClickListener(saveButtonListener);
			// setChecked does not fire the click listeners, so the two status fields stay false
			// until the user taps a toggle.
			audioToggleButton.setChecked(isAudioPlay);
			chatToggleButton.setChecked(isChatPlay);
            // INVISIBLE keeps the chat toggle's space in the layout, and it still holds the
            // checked state from chatplay. Save can therefore still report 1 or 3 when two-way
            // audio is off.
            if(!is2wayAudio){
            	chatToggleButton.setVisibility(View.INVISIBLE);
            }
            
    }    
	
	public void setDialogResult(AudioDialogResult dialogResult){
        mDialogResult = dialogResult;
	}
	
	
    /**
     * finish receives 0, 1, 2 or 3 as mapped in the save listener.
     */
    public interface AudioDialogResult{
        void finish(int TwoWayaudioStatus);
    }
}
