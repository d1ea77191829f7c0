/*
 * Edits the name, phone field, website, description and folder of a Place passed by ObjectStash
 * id, then returns the edited place to the caller through setResult. onCreate takes the place from
 * the intent on first start, or from the saved bundle after recreation, and setupFolderSpinner
 * wires the save button and builds the folder list from the favourites store. On save, timed
 * places are validated and persisted only when hasUnsavedChanges finds a difference. Other places
 * are saved, given category 4 and added to the favourites unless an equivalent exists. Spinner
 * item id 0 means a folder typed into the new-folder box and 1 the main folder, which
 * getFolderName maps to a null area.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.core.request.FavouritesManager;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.model.Destinations;
import se.pridatra.model.Place;
import se.pridatra.util.Tokenizer;
import se.pridatra.util.Utils;
import se.pridatra.android.client.debug.DebugSettings;
import se.pridatra.android.client.util.ObjectStash;

public class EditInfoActivity extends BaseActivity implements ResponseListener {
    
    /**
     * Spinner id of the new-folder entry, which setupFolderSpinner adds first; getFolderName and
     * onSaveInstanceState compare with the literal 0 instead of this field.
     */
    static short NEW_FOLDER_POSITION = 0;
    /**
     * Position of the main-folder entry, and the default selection when no listed folder matches
     * the place's area.
     */
    private static short MAIN_FOLDER_POSITION = 1;
    
    /**
     * Adapter over the option list built in setupFolderSpinner: new folder, main folder, then
     * folder labels.
     */
    private ArrayAdapter folderAdapter;
    
    /**
     * The place being edited; after a save it may point to the store's own instance instead of the
     * one passed in.
     */
    Place destination;
    /**
     * Key under which destination was last put into ObjectStash; it is passed in intents and saved
     * in the bundle.
     */
    int destinationId;
    
    /**
     * Current missing-name or missing-folder dialog, kept so its OK button can cancel it.
     */
    AlertDialog missingNameDialog;
    /**
     * True while that dialog is up; saved so a recreated activity shows it again.
     */
    boolean missingNameDialogShown;
    /**
     * Text of the dialog, saved with the flag because the same dialog shows either of two
     * messages.
     */
    private String missingNameMessage;
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The place goes back into ObjectStash, because a Place can only reach the bundle as an
        // int key, which onCreate fetches back.
        destinationId = ObjectStash.store(destination);
        // If a lookup or read fails, for example because onCreate returned before setting the
        // layout, the exception is logged and the remaining keys are not written.
        try
        {
	        outState.putInt("Destination", destinationId);
	        
	        EditText nameE = (EditText)findViewById(R.id.nameEdit);
	        EditText phoneE = (EditText)findViewById(R.id.phoneText);
	        EditText urlE = (EditText)findViewById(R.id.websiteEdit);
	        EditText infoE = (EditText)findViewById(R.id.infoEdit);
	        EditText newFolderE = (EditText)findViewById(R.id.newFolderText);
	        
	        Spinner folderSelection = (Spinner) findViewById(R.id.folderSpinner);
	        
	        outState.putString("NameEdit", nameE.getText().toString());
	        outState.putString("PhoneEdit", phoneE.getText().toString());
	        outState.putString("WebsiteEdit", urlE.getText().toString());
	        outState.putString("InfoEdit", infoE.getText().toString());
	        // For an ArrayAdapter the item id equals the position, so onCreate can pass this value
	        // straight to setSelection.
	        outState.putInt("SelectedFolderItem", (int)folderSelection.getSelectedItemId());
	        
	        // Only the new-folder entry has typed text worth keeping; for any other entry the box
	        // is hidden.
	        if (folderSelection.getSelectedItemId() == 0 ) //new folder
	        {
	            outState.putString("NewFolderEdit", newFolderE.getText().toString());
	        }
	        else
	        {
	            outState.putBoolean("NewFolderSelected", false); 
	        }
	        
	        // Saving the flag and message lets onCreate reopen the same dialog after recreation.
	        outState.putBoolean("MissingNameDialogIsUp", missingNameDialogShown);
	        outState.putString("MissingNameMessage", missingNameMessage);
        }
        catch (Exception e)
        {
            Log.w("EditInfoActivity", "Failed to save instance state", e);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without a started client, onCreate returns before any layout is set.
        if (!ensureStarted())
            return;
        
        setContentView(R.layout.activity_edit_info);

        Spinner folderSelection = (Spinner) findViewById(R.id.folderSpinner);

        EditText nameE = (EditText)findViewById(R.id.nameEdit);
        EditText phoneE = (EditText)findViewById(R.id.phoneText);
        EditText urlE = (EditText)findViewById(R.id.websiteEdit);
        EditText infoE = (EditText)findViewById(R.id.infoEdit);
        
        final TextView newFolderLabel = (TextView)findViewById(R.id.newFolderLabel);
        final EditText newFolderE = (EditText)findViewById(R.id.newFolderText);
        
        // A null bundle means a fresh start, so fields come from the stashed place; otherwise they
        // come from the saved text.
        if(savedInstanceState == null)
        {
        
	        Intent intent = getIntent();
	        // Defaults to -1 when the caller passed no "Destination" extra.
	        destinationId = intent.getIntExtra("Destination", -1);
	        
	        destination = (Place) ObjectStash.fetch(destinationId);
	        
	        if(destination != null)
	        {
	            nameE.setText(destination.getName());
	            // The phone box shows only the first token of street split on ';'; saveDestination
	            // merges the edited text back with Tokenizer.mergeFields.
	            phoneE.setText(destination.street == null ? "" : new Tokenizer(destination.street, ';').nextToken());
	            urlE.setText(destination.zip == null ? "www." : destination.zip);
	            infoE.setText(destination.description == null ? "" : destination.description);
	            
	            setupFolderSpinner(folderSelection, nameE, phoneE, newFolderE, urlE, infoE, newFolderLabel);
	        
	        }
	        else
	        {
	            // With no place, the fields get blank defaults and setupFolderSpinner is not
	            // called, so the save button gets no listener here.
	            nameE.setText("");
	            phoneE.setText("");
	            urlE.setText("www.");
	            infoE.setText("");
	        }
        }
        else
        {
            // After recreation the place must be fetched again from ObjectStash under the id saved
            // in onSaveInstanceState.
            destinationId = savedInstanceState.getInt("Destination");
            destination = (Place)ObjectStash.fetch(destinationId);
            // finish() does not stop this method, so it returns here and the fields below are
            // not filled in while the activity is closing.
            if (destination == null) {
                Log.e("EditInfoActivity", "No saved destination, exit");
                finish();
                return;
            }
            nameE.setText(savedInstanceState.getString("NameEdit"));
            phoneE.setText(savedInstanceState.getString("PhoneEdit"));
            urlE.setText(savedInstanceState.getString("WebsiteEdit"));
            infoE.setText(savedInstanceState.getString("InfoEdit"));
            
            int selectedFolderItem = savedInstanceState.getInt("SelectedFolderItem");
            // setupFolderSpinner sets the adapter and its own default selection, so the saved
            // selection is applied after it to win.
            setupFolderSpinner(folderSelection, nameE, phoneE, newFolderE, urlE, infoE, newFolderLabel);
            folderSelection.setSelection(selectedFolderItem);
            
            // The saved new-folder text is only in the bundle when item 0 was selected.
            if (selectedFolderItem == 0)
            {
                // Bring back the edit box for the new folder
                newFolderLabel.setVisibility(View.VISIBLE);
                newFolderE.setVisibility(View.VISIBLE);
                newFolderE.setText(savedInstanceState.getString("NewFolderEdit"));
            }
            
            // Reopens the dialog with the saved message, so a missing-name or missing-folder
            // prompt survives rotation.
            missingNameDialogShown = savedInstanceState.getBoolean("MissingNameDialogIsUp");
            if (missingNameDialogShown)
            {
                missingNameMessage = savedInstanceState.getString("MissingNameMessage");
                showMissingNameDialog(missingNameMessage);
            }
        }
        
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	if (finishing || ensureStarted()) {

    	}
    }
    
    
    /**
     * Needs destination to be non-null, as both the folder list and the save handler read it.
     */
    private void setupFolderSpinner(final Spinner folderSelection, final EditText nameE, final EditText phoneE, final EditText newFolderE, final EditText urlE, final EditText infoE, final TextView newFolderLabel)
    {
        Button saveButton = (Button)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // String id for the message returned to the caller, chosen by whether the place is
                // timed.
                int saveMessageParam = 0;
                // Timed places are written only when a field differs; with no change the result
                // still goes back with the changes-saved message. validateInput runs here and
                // again inside saveDestination.
                if(destination.isTimed())
                {
                    saveMessageParam = R.string.INFO_YOUR_CHANGES_HAVE_BEEN_SAVED;
                    if(hasUnsavedChanges(nameE, phoneE, folderSelection, newFolderE, urlE, infoE))
                    {
                        if (!validateInput(nameE, folderSelection, newFolderE)
                                || !saveDestination(nameE, folderSelection, newFolderE, phoneE, urlE, infoE))
                        {
                            return;
                        }
                        destination.touch();
                        // After touch, the whole favourites store is saved; the meaning of the two
                        // flags is defined by FavouritesManager.
                        FavouritesManager.getInstance().saveDestinations(true, true);
                    }
                }
                else
                {
                    // Non-timed places are always saved and then turned into a favourite.
                    saveMessageParam = R.string.INFO_DESTINATION_HAS_BEEN_SAVED;
                    
                    if (!saveDestination(nameE, folderSelection, newFolderE, phoneE, urlE, infoE))
                    {
                        return;
                    }
                    
                    // Typing this exact name turns on debug mode and sets the crash-report
                    // disabled flag to false.
                    if (nameE.getText().toString().equals("GiveMeDebugMode")) //turn on
                    {
                        DebugSettings.getInstance(getApplicationContext()).setDebug(true);
                        DebugSettings.getInstance(getApplicationContext()).setAcraDisabled(false);
                    }
                    
                    // A place of any other category is replaced by a Place built from it with
                    // category 4.
                    if(destination.category != 4)
                        destination = new Place(destination, (byte) 4);
                    
                    // Added only when the store has no equivalent, so saving an existing favourite
                    // again does not add a copy.
                    if(FavouritesManager.getStore().findEquivalent(destination) == null)
                    {
                        FavouritesManager.getInstance().addDestination(destination);
                    }
                }
                
                Intent editIntent = new Intent();
                // The final place is stashed, and its id goes back with result code 2;
                // onBackPressed returns code 1 with no data.
                destinationId = ObjectStash.store(destination);
                editIntent.putExtra("Destination", destinationId);
                editIntent.putExtra("SaveDialogMessage", getString(saveMessageParam));
                
                setResult(2, editIntent);
                finish();
                
            }
        });

        // Folder options come from the areas of the store's active places, after the two fixed
        // entries at positions 0 and 1.
        Destinations storageFolders = FavouritesManager.getStore();
        int storedCount = storageFolders.activeCount();
        // Whether the edited place sits in the "@@received" folder; only then is that folder
        // offered as a choice.
        boolean isRcvd = Utils.equalsSafe("@@received", destination.area);
        
        ArrayList<String> options = new ArrayList<String>();
        options.add(getString(R.string.FAVOURITES_NEW_FOLDER));
        options.add(getString(R.string.FAVOURITES_MAIN_FOLDER));
        int selectedIndex = MAIN_FOLDER_POSITION;
        
        for(int i = 0; i< storedCount; i++)
        {
            String folder = storageFolders.getActive(i).area;
            boolean folderRcvd = Utils.equalsSafe("@@received", folder);
            // Places with a null area are in the main folder and add no entry; the received folder
            // appears under its display label.
            if(folder != null && (isRcvd || !folderRcvd))
            {
                String folderLabel = folderRcvd ? getString(R.string.FAVOURITES_RECEIVED_DESTINATIONS) : folder;
                // Each label is listed once; for stored areas [null, "Home", "Work", "Home"] and a
                // place in "Work", options become [new, main, Home, Work] and selectedIndex
                // becomes 3.
                if (!options.contains(folderLabel)) // folders may have the same name
                {
                    options.add(folderLabel);
                    
                    //Use folder name instead of label here since there may be more folders with conterminous names
                    if(Utils.equalsSafe(folder, destination.area))
                    selectedIndex = options.size()-1;
                }
            }
        }
        
        folderAdapter = new ArrayAdapter<String>(EditInfoActivity.this, android.R.layout.simple_spinner_item, options);
        folderAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
        
        folderSelection.setAdapter(folderAdapter);
        folderSelection.setPrompt(Utils.getString(667));
        folderSelection.setSelection(selectedIndex);
        

        folderSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The id is the adapter position, so 0 is the new-folder entry.
                Integer sel = (int) id;
                // Choosing the new-folder entry shows the name box and focuses it; any other
                // choice hides it and makes it unfocusable.
                if(sel == NEW_FOLDER_POSITION)
                {
                    // Bring back the edit box for the new folder
                    newFolderLabel.setVisibility(View.VISIBLE);
                    newFolderE.setVisibility(View.VISIBLE);
                    newFolderE.setFocusableInTouchMode(true);
                    newFolderE.requestFocus();
                }
                else
                {
                    // Hide the edit box for the new folder
                    newFolderLabel.setVisibility(View.GONE);
                    newFolderE.setVisibility(View.GONE);
                    newFolderE.setFocusable(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                //nothing
            }
        });
        
    }

    @Override
    public final void onResultReceived(ServerRequest request, int requestId, Object data) {
    }
    
    /**
     * Returns true only when the name is non-empty and getFolderName does not throw; otherwise it
     * stores the matching message and shows the dialog.
     */
    private boolean validateInput(EditText nameE, Spinner folderSelection, EditText newFolderE)
    {
        
        boolean result = false;
        if (nameE.getText().toString().length() == 0)
        {
            missingNameMessage = getString(R.string.INFO_DESTINATION_SAVE_MISSING_NAME);
            showMissingNameDialog(missingNameMessage);
        }
        else
        {
        
            try
            {
                getFolderName(folderSelection, newFolderE);
                result = true;
            } catch (IllegalArgumentException illEx)
            {
                missingNameMessage = getString(R.string.INFO_DESTINATION_SAVE_MISSING_FOLDER_NAME);
                showMissingNameDialog(missingNameMessage);
            }
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        // Back returns result code 1 with an empty intent, which the caller can tell apart from a
        // save (code 2).
        setResult(1, new Intent());
        finish();
    }
    
    private boolean hasUnsavedChanges(EditText nameE, EditText phoneE, Spinner folderSelection, EditText newFolderE, EditText urlE, EditText infoE)
    {
        
        if(!nameE.getText().toString().equals(destination.getName())) return true;
        try
        {
	        if(!Utils.equalsSafe(destination.area, getFolderName(folderSelection, newFolderE))) return true;
        }
        catch (Exception e)
        {
            // A failing folder lookup, such as an empty new-folder name, counts as a change, so
            // the caller goes on to validateInput, which shows the dialog.
            return true;
        }
        
        String streetString = phoneE.getText().toString();
        // The phone text is merged into the current street first, so only the part shown in the
        // box is compared.
        if(!Utils.equalsSafe(Tokenizer.mergeFields(streetString, destination.street), destination.street)) return true;        
        
        String urlString = urlE.getText().toString();
        if(!Utils.equalsSafe(urlString.length() == 0 || urlString.equals("www.") ? null : urlString, destination.zip)){
        	return true;        
        }
                    
        
        String descrString = infoE.getText().toString();
        if(!Utils.equalsSafe(descrString.length() == 0 ? null : descrString, destination.description)) return true;        
            
        return false;
    }

    // Applies the edited fields to the stored copy of the destination, if any
    private boolean saveDestination(EditText nameE, Spinner folderSelection, EditText newFolderE, EditText phoneE, EditText urlE, EditText infoE)
    {
        if (!validateInput(nameE, folderSelection, newFolderE))
        {
            return false;
        }
        
        // Looks up the stored copy by destination.kind and falls back to the place being edited
        // when none is found.
        Place storedDestination = FavouritesManager.getStore().findById(destination.kind);
        if (storedDestination == null) {
            storedDestination = destination;
        }
        
        Place dest;
        if (storedDestination == null)
        {
            dest = destination;
        }
        else
        {
            // The edits go onto the store's equivalent of that place when there is one, so the
            // stored favourite itself changes.
            dest = FavouritesManager.getStore().findEquivalent(storedDestination);
        }
        if (dest == null) {
            dest = destination;
        }
        
        String name = nameE.getText().toString();
        String folderName = getFolderName(folderSelection, newFolderE);
        dest.setName(name);
        // A null folder name puts the place in the main folder.
        dest.area = folderName;

        // A received destination moved out of the received folder becomes a favourite
        if(dest.category == 6 && !"@@received".equals(folderName))
            dest.category = 4;

        String streetString = phoneE.getText().toString();
        // Only the first ';' field is replaced by the phone text; the rest of street is kept by
        // mergeFields.
        dest.street = Tokenizer.mergeFields(streetString, dest.street);

        String urlString = urlE.getText().toString();
        dest.zip = urlString.length() == 0 || urlString.equals("www.") ? null : urlString;

        String descrString = infoE.getText().toString();
        dest.description = descrString.length() == 0 ? null : descrString;
        
        // Later steps in the save handler (touch, category change, stashing) act on this edited
        // instance.
        destination = dest;
        return true;
    }

    /**
     * Maps the selection to an area: id 0 gives the typed name and throws IllegalArgumentException
     * if it is empty; id 1 gives null; any other id gives the label.
     */
    private String getFolderName(Spinner folderSelection, EditText newFolderE)
    {
        String result;
        int selectedId = (int)folderSelection.getSelectedItemId();
        if(selectedId == 0) //new folder
        {
            String folderString = newFolderE.getText().toString();
            if(folderString.length() == 0)
            {
                throw new IllegalArgumentException();
            }
            result = folderString;
        }
        else if(selectedId == 1) //main folder is chosen
        {
            result = null;
        }
        else
        {
            String folderString = (String)folderSelection.getSelectedItem();
            // The localised received-folder label is mapped back to the stored area "@@received".
            if(getString(R.string.FAVOURITES_RECEIVED_DESTINATIONS).equals(folderString))
            folderString = "@@received";
            result = folderString;
        }
        return result;
    }
    
    /**
     * Sets the flag before showing the dialog; OK clears it, so onSaveInstanceState records only a
     * dialog that is still open.
     */
    private void showMissingNameDialog(String message)
    {
        missingNameDialogShown = true;
        missingNameDialog = createAlertDialog(null, message, R.string.BUTTON_OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                missingNameDialogShown = false;
                missingNameDialog.cancel();
            }
        });
        
        missingNameDialog.show();
    }
}
