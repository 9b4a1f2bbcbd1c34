/*
 * Builds one of two account screens, chosen by the launching intent's action string: a full
 * account editor, or a shorter form for entering the owner's name and phone. Both fetch the user
 * settings from the server first, then fill RecyclerView lists with GenericListItem rows, load the
 * profile photo and wire a save button. Saving sends the name, phone and any newly picked photo as
 * Base64, renames the local photo file to match the server's new mtime, re-fetches the settings
 * and closes the screen. List taps arrive through settingsItemActivated, which handles password
 * change and a confirmed, password-checked account deletion. Result codes 16630 and 16729 report
 * outcomes to the caller.
 */
package com.weldalia.mykifamily.activities.account;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hooks the BaseActivity list callbacks and result handling; the screen's state lives in lambdas
 * built inside onCreate rather than in fields.
 */
public class AccountInfoActivity extends BaseActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // With no intent there is no action to switch on, so the activity is left without any
        // layout.
        if( getIntent() == null )   // Must not happen!
            return;

        // Loop through all possible actions and act upon the given one on start
        switch( getIntent().getAction() )
        {
            // Action is to show account information
            case "actionShowAccountInformation":
                // This layout must contain accountInformationHolder, accountDeleteHolder,
                // accountPhoto and btnSaveAccount, because the settings callback below looks each
                // of them up.
                setContentView( R.layout.activity_account_information );

                // Show the header and hide all appropriate icons
                findViewById( R.id.mainHeader ).setVisibility( View.VISIBLE );
                // The back icon is shown and closes the screen through endMe; the add-device icon
                // is hidden but still takes up its space because INVISIBLE is used instead of
                // GONE.
                findViewById( R.id.mainHeader ).findViewById( R.id.ivBack ).setVisibility( View.VISIBLE );
                findViewById( R.id.mainHeader ).findViewById( R.id.ivBack ).setOnClickListener( v -> endMe() );
                findViewById( R.id.mainHeader ).findViewById( R.id.ivAddDevice ).setVisibility( View.INVISIBLE );
                ( ( TextView ) findViewById( R.id.mainHeader ).findViewById( R.id.deviceName ) ).setText( getString( R.string.label_Account_information_title ) );

                // Now do our request to the server for the account details
                MyKiGenericAPI.getUserSettings( jobj ->
                        {
                            TypedValue tvActive = new TypedValue();
                            // Only tv.data, the theme's main text colour, is applied below, as the
                            // icon tint and title colour of the read-only username row.
                            TypedValue tv = new TypedValue();
                            getTheme().resolveAttribute( R.attr.bottomNavigationIconColourActive, tvActive, true );
                            getTheme().resolveAttribute( R.attr.mainTextColour, tv, true );

                            // First, create and populate the adapters for the two lists
                            GenericListAdapter glaAccountInfo = new GenericListAdapter( this );
                            // Holds the password and delete rows. For the test user name it stays
                            // empty and its list is hidden further down.
                            GenericListAdapter glaDelete = new GenericListAdapter( this );

                            // Add the username item
                            glaAccountInfo.addItem( new GenericListItem()
                                    .setType( GenericListItem.ItemType.TEXT_WITH_ICON )
                                    .setIcon( R.drawable.account_information_email )
                                    .setTitle( Utils.getUserName() )
                                    .setIconTint( tv.data )
                                    .setTitleTextColour( tv.data ) );

                            // Add the name
                            glaAccountInfo.addItem( new GenericListItem()
                                    .setType( GenericListItem.ItemType.TEXT_EDITABLE )
                                    .setIcon( R.drawable.account_information_name )
                                    .setTitle( jobj.optString( "name" ) )
                                    .setSubtitle( getString( R.string.label_Tap_to_enter_name ) )
                                    .setEditableTextType( InputType.TYPE_TEXT_FLAG_CAP_WORDS )
                                    .setEditableImeAction( EditorInfo.IME_ACTION_DONE  )
                                    .setIntent( new Intent( "actionSetAccountUsername" ) )
                                    .setEditableMaxLength( 27 )
                            );

                            // Add the phone number
                            glaAccountInfo.addItem( new GenericListItem()
                                    .setType( GenericListItem.ItemType.TEXT_EDITABLE )
                                    .setIcon( R.drawable.account_information_phone )
                                    .setTitle( jobj.optString( "phone" ) )
                                    .setSubtitle( getString( R.string.label_Tap_to_enter_phone ) )
                                    .setEditableTextType( InputType.TYPE_CLASS_PHONE )
                                    .setEditableImeAction( EditorInfo.IME_ACTION_DONE  )
                                    .setIntent( new Intent( "actionSetAccountPhone" ) )
                                    .setEditableMaxLength( 27 )
                                );

                            if( ! "test@google.com".equals( Utils.getUserName() ) )
                            {
                                // Add the password change option
                                glaDelete.addItem( new GenericListItem()
                                        .setType( GenericListItem.ItemType.TEXT_WITH_ICON )
                                        .setIcon( R.drawable.account_information_password )
                                        .setTitle( getString( R.string.label_Password ) )
                                        .setSubtitle( getString( R.string.label_Update_your_password ) )
                                        .setIntent( new Intent( "actionShowChangePassword" ) )
                                );

                                // Add the delete account option
                                glaDelete.addItem( new GenericListItem()
                                        .setType( GenericListItem.ItemType.TEXT_WITH_ICON )
                                        .setIcon( R.drawable.device_settings_delete )
                                        .setTitle( getString( R.string.label_Delete_account ) )
                                        .setIntent( new Intent( "aDeleteAccount" ) )
                                );
                            }

                            // And finally populate the lists
                            RecyclerView holderInfo = findViewById( R.id.accountInformationHolder );
                            // Adapters are attached only after the settings arrive, so the lists
                            // stay empty until the server answers.
                            RecyclerView holderDelete = findViewById( R.id.accountDeleteHolder );
                            holderInfo.setAdapter( glaAccountInfo );
                            holderDelete.setAdapter( glaDelete );
                            // Uses the same user name check as above, so the empty list takes no
                            // space for the test account.
                            holderDelete.setVisibility( "test@google.com".equals( Utils.getUserName() ) ? View.GONE : View.VISIBLE );

                            // Now do the logic for the image
                            try
                            {
                                // toString(2) declares JSONException, and the empty catch absorbs
                                // it, so a logging failure cannot stop the rest of the setup.
                                Utils.logData( "User settings: " + jobj.toString( 2 ) );
                            }
                            catch( Exception ex )
                            {
                            }

                            // This default name is used when the server sends no image object. It
                            // is still passed to the picker below as the file name for a new
                            // photo.
                            String fileName = "userImage.png";
                            final ImageView accountPhoto = findViewById( R.id.accountPhoto );
                            JSONObject imageInfo = jobj.optJSONObject( "image" );
                            if( imageInfo != null )
                            {
                                // The local name comes from the image's mtime. For example, mtime
                                // "42" gives "uimg_42.png", and the download URL gets "?_=42"
                                // appended. A missing mtime gives "uimg_.png" and a bare "?_=".
                                fileName = "uimg_" + imageInfo.optString("mtime") + ".png";
                                // The photo is decoded from the returned path and rounded on
                                // success. Failure and start are ignored, so the layout's default
                                // image stays in place.
                                Utils.getFileOrDownloadIt( this, fileName, imageInfo.optString( "url" ) + "?_=" + imageInfo.optString("mtime"), new Utils.FileDownloadResult()
                                    {
                                        @Override
                                        public void fileDownloadStarted()
                                        {
                                            // We do nothing here...
                                        }

                                        @Override
                                        public void fileDownloadFinished( String filePath )
                                        {
                                            accountPhoto.setImageBitmap( BitmapFactory.decodeFile( filePath ) );
                                            Utils.roundThisView( accountPhoto );
                                        }

                                        @Override
                                        public void fileDownloadFailed()
                                        {
                                            // We do nothing here...
                                        }
                                    } );
                            }
                            // This list is shared by the picker callback and the save handler.
                            // Each new pick is inserted at index 0, so the save handler always
                            // reads the most recent choice.
                            List<File> uploadedFiles = new ArrayList<>();
                            // A final copy is needed because fileName is reassigned above and
                            // cannot be captured by the lambda as it is.
                            final String imageFileName = fileName;
                            // Each tap asks BaseActivity to check permissions with code 667. The
                            // file chooser opens only when the listener reports them as granted.
                            accountPhoto.setOnClickListener( view ->
                                checkPermissions( 667, ( BaseActivity.OnCameraPermissionsGrantedListener ) granted ->
                                    {
                                        if( granted )
                                        {
                                            // And now choose the file
                                            chooseFileOrTakePicture( imageFileName,  imageFile ->
                                                {
                                                    // The preview is updated at once with corner radius
                                                    // 0, but nothing is uploaded until save is pressed.
                                                    uploadedFiles.add( 0, imageFile );
                                                    accountPhoto.setImageBitmap( Utils.getRoundedCornerBitmap( BitmapFactory.decodeFile( imageFile.getAbsolutePath() ), 0 ) );
                                                }
                                            );
                                        }
                                    }
                                )
                            );

                            // Finally, listen for the save button and let's do the information saving on button click...
                            findViewById( R.id.btnSaveAccount ).setOnClickListener( view ->
                            {
                                // Save the data to the server
                                String base64Image = "";
                                // The root path acts as a marker for "no new photo". Its
                                // getParentFile() is null, so with no pick the Base64 string stays
                                // empty and the rename after saving is skipped.
                                File imageToFile = new File( "/" );
                                // The null check always passes here; only the size check decides
                                // whether a picked file is used.
                                if( uploadedFiles != null && uploadedFiles.size() > 0 )
                                {
                                    imageToFile = uploadedFiles.get( 0 );
                                    if( imageToFile.getParentFile() != null )
                                        base64Image = Utils.fileToBase64( imageToFile );
                                }
                                // A final copy lets the asynchronous save callback reach whichever
                                // file was chosen.
                                final File savedFile = imageToFile;

                                // Name and phone are read from the current titles of the rows
                                // found by their intent action strings. Those strings must stay
                                // the same as the ones set on the rows above, or findItem will not
                                // find them.
                                MyKiGenericAPI.setAccountNamePhoneAndImage( Utils.getUserName(), glaAccountInfo.findItem("actionSetAccountUsername").getTitle(), glaAccountInfo.findItem("actionSetAccountPhone").getTitle(), base64Image, jData ->
                                {

                                    Utils.logData( "Data saved!!" );
                                    JSONObject image = jData.optJSONObject( "image" );
                                    // The file is renamed only when a photo was picked and the
                                    // server answered with an image whose mtime is not empty.
                                    if( savedFile.getParentFile() != null && image != null && image.optString( "mtime" ).length() > 0 )
                                    {
                                        // The file keeps its directory. For example, with a picked
                                        // file /x/userImage.png and a returned mtime "43", it
                                        // becomes /x/uimg_43.png, which is the name this screen
                                        // builds on its next load from the same mtime.
                                        String newFileName = savedFile.getParentFile().getAbsolutePath() + "/uimg_" + image.optString( "mtime" ) + ".png";
                                        savedFile.renameTo( new File( newFileName ) );
                                    }

                                    // Settings are fetched again before the screen closes. On
                                    // success a toast confirms the save; on failure the screen
                                    // closes silently. Neither path sets a result.
                                    MyKiGenericAPI.getUserSettings( jobj1 ->
                                            {
                                                Toast.makeText( this, R.string.label_Data_saved, Toast.LENGTH_SHORT ).show();
                                                endMe();
                                            },
                                            () ->
                                            {
                                                endMe();
                                            },
                                            true );

                                }, null );
                            } );
                        },
                        null, true );
                break;

            // This variant is a name and phone form with a photo. It has no username row and no
            // delete list, and both fields are required.
            case "actionShowEnterUserDetails":
                Utils.logData( "!!!Showing user details for first device!" );
                setContentView( R.layout.activity_device_enter_owner_details );

                // Show the header and hide all appropriate icons
                findViewById( R.id.mainHeader ).setVisibility( View.VISIBLE );
                // Here the settings icon is hidden rather than the add-device icon, and the header
                // shows the add-device title.
                findViewById( R.id.mainHeader ).findViewById( R.id.ivSettings ).setVisibility( View.INVISIBLE );
                findViewById( R.id.mainHeader ).findViewById( R.id.ivBack ).setVisibility( View.VISIBLE );
                findViewById( R.id.mainHeader ).findViewById( R.id.ivBack ).setOnClickListener( v -> endMe() );
                ( ( TextView ) findViewById( R.id.mainHeader ).findViewById( R.id.deviceName ) ).setText( getString( R.string.label_Add_new_device ) );

                {
                    // Now do our request to the server
                    MyKiGenericAPI.getUserSettings( jobj ->
                            {
                                TypedValue tvActive = new TypedValue();
                                TypedValue tv = new TypedValue();
                                getTheme().resolveAttribute( R.attr.bottomNavigationIconColourActive, tvActive, true );
                                getTheme().resolveAttribute( R.attr.mainTextColour, tv, true );

                                // First, create and populate the adapter for the list
                                GenericListAdapter glaInfo = new GenericListAdapter( this );

                                // Add the name
                                glaInfo.addItem( new GenericListItem()
                                        .setType( GenericListItem.ItemType.TEXT_EDITABLE )
                                        .setIcon( R.drawable.account_information_name )
                                        .setTitle( jobj.optString( "name" ) )
                                        .setSubtitle( getString( R.string.label_Tap_to_enter_name ) )
                                        .setEditableTextType( InputType.TYPE_TEXT_FLAG_CAP_WORDS )
                                        .setEditableImeAction( EditorInfo.IME_ACTION_DONE )
                                        .setIntent( new Intent( "actionSetAccountUsername" ) )
                                        .setEditableMaxLength( 27 )
                                );

                                // Add the phone number
                                glaInfo.addItem( new GenericListItem()
                                        .setType( GenericListItem.ItemType.TEXT_EDITABLE )
                                        .setIcon( R.drawable.account_information_phone )
                                        .setTitle( jobj.optString( "phone" ) )
                                        .setSubtitle( getString( R.string.label_Tap_to_enter_phone ) )
                                        .setEditableTextType( InputType.TYPE_CLASS_PHONE )
                                        .setEditableImeAction( EditorInfo.IME_ACTION_DONE )
                                        .setIntent( new Intent( "actionSetAccountPhone" ) )
                                        .setEditableMaxLength( 27 )
                                );

                                // And finally populate the list
                                RecyclerView holder = findViewById( R.id.accountInformationHolder );
                                // Only one list exists in this layout, so every row read by the
                                // save handler below comes from glaInfo.
                                holder.setAdapter( glaInfo );

                                // Now do the logic for the image
                                String fileName = "userImage.png";
                                final ImageView accountPhoto = findViewById( R.id.accountPhoto );
                                JSONObject imageInfo = jobj.optJSONObject( "image" );
                                if( imageInfo != null )
                                {
                                    fileName = "uimg_" + imageInfo.optString( "mtime" ) + ".png";
                                    Utils.getFileOrDownloadIt( this, fileName, imageInfo.optString( "url" ) + "?_=" + imageInfo.optString( "mtime" ), new Utils.FileDownloadResult()
                                    {
                                        @Override
                                        public void fileDownloadStarted()
                                        {
                                            // We do nothing here...
                                        }

                                        @Override
                                        public void fileDownloadFinished( String filePath )
                                        {
                                            accountPhoto.setImageBitmap( BitmapFactory.decodeFile( filePath ) );
                                            Utils.roundThisView( accountPhoto );
                                        }

                                        @Override
                                        public void fileDownloadFailed()
                                        {
                                            // We do nothing here...
                                        }
                                    } );
                                }
                                // Photo loading and picking match the account screen: the newest
                                // pick sits at index 0, and the default file name applies when no
                                // image object exists.
                                List<File> uploadedFiles = new ArrayList<>();
                                final String imageFileName = fileName;
                                accountPhoto.setOnClickListener( view ->
                                        checkPermissions( 667, ( BaseActivity.OnCameraPermissionsGrantedListener ) granted ->
                                        {
                                            if( granted )
                                            {
                                                // And now choose the file
                                                chooseFileOrTakePicture( imageFileName, imageFile ->
                                                {
                                                    uploadedFiles.add( 0, imageFile );
                                                    accountPhoto.setImageBitmap( Utils.getRoundedCornerBitmap( BitmapFactory.decodeFile( imageFile.getAbsolutePath() ), 0 ) );
                                                } );
                                            }
                                        }
                                        )
                                );

                                // Finally, listen for the save button and let's do the information saving on button click...
                                findViewById( R.id.btnSaveAccount ).setOnClickListener( view ->
                                {
                                    // Titles are looked up by the same action strings set on the
                                    // two editable rows above.
                                    String newName = glaInfo.findItem("actionSetAccountUsername").getTitle();
                                    String newPhone = glaInfo.findItem("actionSetAccountPhone").getTitle();

                                    // An empty name or an empty phone, for example a name "Ann"
                                    // with phone "", stops the save. A dialog asks for both values
                                    // and nothing is sent.
                                    if( newName.length() == 0 || newPhone.length() == 0 )
                                    {
                                        // Show message to enter all values and return here to enter...
                                        Utils.showMessageDialog( this, getString( R.string.label_Add_new_device ), getString( R.string.label_Enter_details_for_first_device ), getString( R.string.button_OK ), "", null, null, true );
                                        // The screen stays open so the user can fill in the
                                        // missing field and press save again.
                                        return;
                                    }


                                    // Save the data to the server
                                    String base64Image = "";
                                    // Same marker as in the account screen: the root file has no
                                    // parent, so without a pick nothing is encoded and nothing is
                                    // renamed.
                                    File imageToFile = new File( "/" );
                                    if( uploadedFiles != null && uploadedFiles.size() > 0 )
                                    {
                                        imageToFile = uploadedFiles.get( 0 );
                                        if( imageToFile.getParentFile() != null )
                                            base64Image = Utils.fileToBase64( imageToFile );
                                    }
                                    final File savedFile = imageToFile;

                                    // Do the actual saving of the data. When done, set the result 16729 for this activity and call endMe() to exit...
                                    MyKiGenericAPI.setAccountNamePhoneAndImage(Utils.getUserName(), newName, newPhone, base64Image, jData ->
                                                    {
                                                        JSONObject image = jData.optJSONObject( "image" );
                                                        // Same rename rule as the account screen: the local
                                                        // file takes the server's new mtime in its name when
                                                        // a photo was uploaded.
                                                        if( savedFile.getParentFile() != null && image != null && image.optString( "mtime" ).length() > 0 )
                                                        {
                                                            String newFileName = savedFile.getParentFile().getAbsolutePath() + "/uimg_" + image.optString( "mtime" ) + ".png";
                                                            savedFile.renameTo( new File( newFileName ) );
                                                        }

                                                        // Reload user settings from server again
                                                        MyKiGenericAPI.getUserSettings( jobj1 ->
                                                                {
                                                                    Utils.logData( "Data saved!!" );
                                                                    Toast.makeText( this, R.string.label_Data_saved, Toast.LENGTH_SHORT ).show();

                                                                    // Return to the parent with the result
                                                                    setResult( 16729, getIntent() );
                                                                    endMe();
                                                                },
                                                                () ->
                                                                {
                                                                    // If the re-fetch fails, the screen closes without
                                                                    // setting 16729, even though the save callback has
                                                                    // already run.
                                                                    Utils.logData( "!!!Failed to save settings after updating info for first device?!?!?!?" );
                                                                    endMe();
                                                                },
                                                                true );
                                                    },
                                                    null );
                                });
                            },
                            null, true );

                    // We're done...
                    return;
                }
        }
    }

    /**
     * Handles taps on list rows. Rows that are disabled or have no intent are ignored, and so are
     * actions not listed here; only the delete and change-password rows react.
     */
    @Override
    public void settingsItemActivated(GenericListItem glai, GenericListAdapter adapter )
    {
        if( !glai.isEnabled() )
            return;

        if( glai.getIntent() != null )
        {
            // The action string matched here is the one set on the row's intent when the delete
            // list was built.
            switch( glai.getIntent().getAction() )
            {
                case "aDeleteAccount":
                    // Even if a delete row exists, the test user name never reaches the deletion
                    // dialogs.
                    if( "test@google.com".equals( Utils.getUserName() ) )
                        return;

                    // The flow has three steps: a Yes/Cancel confirmation, then a password prompt,
                    // then the server call. Cancel passes null, so nothing happens.
                    Utils.showMessageDialog( this, getString( R.string.label_Delete_account ), getString( R.string.label_Delete_account_confirmation ), getString( R.string.button_Yes ), getString( R.string.button_Cancel ),
                            () ->
                            {
                                // The callback receives whether the entered password was accepted.
                                // A wrong password is only logged, and the account is kept.
                                askForUserAccountPassword( getString( R.string.label_Delete_account_information ), getString( R.string.label_Delete_account ), isPasswordOK ->
                                    {
                                        Utils.logData( "Password entered. Correct: " + isPasswordOK );
                                        if( isPasswordOK )
                                        {
                                            // Deletion is keyed by the stored user name. Both the
                                            // success and failure callbacks call hideLoading
                                            // first.
                                            MyKiGenericAPI.deleteAccount( Utils.getUserName(), jData ->
                                                    {
                                                        Utils.hideLoading();

                                                        // The OK dialog is created with false as its last
                                                        // argument, and its callback runs the logout steps,
                                                        // so the cleanup waits for the user to confirm.
                                                        Utils.showMessageDialog( this, getString( R.string.label_Delete_account ), getString( R.string.label_Your_account_was_deleted ), getString( R.string.button_OK ), "", () ->
                                                        {
                                                            // The order matters: log out, remove the stored
                                                            // "username" preference, then return 16630 so the
                                                            // caller learns the account is gone before this
                                                            // screen closes.
                                                            Utils.logOut();
                                                            Preferences.deleteKey( this, "username" );
                                                            setResult( 16630 );
                                                            endMe();
                                                        }, null, false );
                                                    },
                                                    () ->
                                                    {
                                                        // On failure only the loading indicator is hidden;
                                                        // the screen stays open with no message.
                                                        Utils.hideLoading();
                                                    }
                                            );
                                        }
                                    }
                                );
                            },
                            null );
                    break;

                case "actionShowChangePassword":
                    // BaseActivity opens ChangePasswordActivity for this action.
                    startThisActivity( "actionShowChangePassword" );
                    break;
            }
        }
    }

    /**
     * Editor actions on the editable rows need no handling here, because the save handlers read
     * the row titles directly.
     */
    @Override
    public void settingsItemEditableActionTriggered(GenericListItem glai, GenericListAdapter adapter, int actionId, EditText editText )
    {
    }

    /**
     * No rows on these screens are toggles, so this callback does nothing.
     */
    @Override
    public void settingsItemToggled(GenericListItem glai, GenericListAdapter adapter )
    {
    }

    /**
     * Result code 16630 is also the code this activity sets after deleting the account, so
     * forwarding it lets the caller react the same way in both cases.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Pass the result 16630 from request 7781 on to the caller and close
        if( requestCode == 7781 )
        {
            // Any other result from request 7781, and any other request code, leaves this screen
            // open.
            if( resultCode == 16630 )
            {
                setResult( 16630 );
                endMe();
            }
        }


        // The super call runs for every result, including the forwarded one, so BaseActivity still
        // sees all results.
        super.onActivityResult( requestCode, resultCode, data );
    }


}
