/*
 * Shows the readable contents of one directory in a RecyclerView and lets the user browse folders,
 * create a folder, hand the current folder to an apply listener, or pick files to share or delete.
 * Every navigation goes through loadItems, which updates currentDir, the path label and the create
 * and apply buttons, and returns a sorted list that ItemsAdapter copies into the same list held as
 * fileList. Long-pressing a file enters select mode, where marks are kept by list position in a
 * SparseBooleanArray and the bottom bar swaps to share and delete. The path, select mode and marks
 * survive recreation through onSaveInstanceState and are read back in onCreateView.
 */
package com.app.LiveGPSTracker.app.filemanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * newInstance puts the starting path in the arguments; without arguments the public Downloads
 * directory is used.
 */
public class FileManager extends Fragment {

    private final String Tag="FileManager";
    /**
     * Suffixes a file name must end with to be listed; while null, every readable file is listed.
     */
    private String [] fileFormats=null;
    private ImageView backButton,selectButton;
    private RelativeLayout createButton,applyButton,shareButton,deleteButton,folderButton;
    /**
     * Directory being shown; loadItems overwrites it on each load, so after a load it matches the
     * listed items.
     */
    private String currentDir;
    /**
     * Same list instance the adapter holds, because setItems clears and refills it in place; share
     * and delete rely on this so their indexes line up with adapter positions.
     */
    private List<Item> fileList;
    private TextView pathText;
    private ItemsAdapter itemsAdapter;
    private OnApplyClickListener listener;
    private OnItemClickListener onItemClickListener;
    private View mView;
    private CardView folderCard;
    private LinearLayout menuLayout;
    private TextInputEditText folderName;
    private TextView saveButton,cancelButton;
    private RecyclerView fileListRV;
    /**
     * Volume paths compared against currentDir to label and toggle storage; they stay empty unless
     * at least two storage directories exist.
     */
    private String internal="",external="";
    private TextView folderText;
    /**
     * Path from the arguments; loadItems disables create and apply for it and for any path
     * containing it as text.
     */
    private String startDir;
    /**
     * App-specific external storage directories, one per available volume with nulls dropped;
     * isRoot and the storage toggle use them.
     */
    private File[] dirs;


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.file_manager_layout,container,false);

        selectButton=mView.findViewById(R.id.select_button);
        backButton=mView.findViewById(R.id.back_button);
        pathText=mView.findViewById(R.id.path_text);
        fileListRV=mView.findViewById(R.id.file_list);
        menuLayout=mView.findViewById(R.id.navigation);
        createButton=mView.findViewById(R.id.create_button);
        applyButton=mView.findViewById(R.id.apply_button);
        shareButton=mView.findViewById(R.id.share_button);
        deleteButton=mView.findViewById(R.id.delete_button);
        folderButton=mView.findViewById(R.id.sdcard_button);
        folderCard=mView.findViewById(R.id.folder_card);
        folderName=mView.findViewById(R.id.folder_edit);
        saveButton=mView.findViewById(R.id.save_button);
        cancelButton=mView.findViewById(R.id.cancel_button);
        folderText=mView.findViewById(R.id.folder_text);

        // Arguments give both the start and current path; without them both fall back to the
        // public Downloads folder.
        Bundle bundle=getArguments();
        if (bundle!=null){
           currentDir=bundle.getString("path");
           startDir=bundle.getString("path");
        }else {
            currentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            startDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }

        // A saved path wins over the argument path so a recreated fragment reopens where the user
        // was, while startDir keeps the argument value.
        if (savedInstanceState!=null){
            currentDir=savedInstanceState.getString("path");
        }


        // The views above must be bound first, since loadItems writes pathText and recolours the
        // create and apply buttons.
        fileList = loadItems(currentDir);

        fileListRV.setLayoutManager(new LinearLayoutManager(getContext()));
        itemsAdapter=new ItemsAdapter(fileList);
        fileListRV.setAdapter(itemsAdapter);

        // Select mode and the position-keyed marks are restored after the items are loaded, so
        // saved positions map onto the reloaded list.
        if (savedInstanceState!=null){
            boolean selectMode = savedInstanceState.getBoolean("selectmode");
            itemsAdapter.setSelectMode(selectMode);
            itemsAdapter.setSelectedItems(new Gson().fromJson(savedInstanceState.getString("selected"), SparseBooleanArray.class));
            itemsAdapter.notifyDataSetChanged();
            if(selectMode) {
                selectButton.setVisibility(View.VISIBLE);
                if (itemsAdapter.isAllSelected()) {
                    selectButton.setColorFilter(this.getResources().getColor(R.color.colorAccent));
                } else {
                    selectButton.setColorFilter(Color.WHITE);
                }
            }
        }

        // Toggles between marking every file and clearing all marks; the accent tint shows the
        // all-selected state.
        selectButton.setOnClickListener(v -> {
            if(itemsAdapter.isAllSelected()) {
                itemsAdapter.deselectAll();
                selectButton.setColorFilter(Color.WHITE);
            }else {
                itemsAdapter.selectAll();
                selectButton.setColorFilter(this.getResources().getColor(R.color.colorAccent));
            }
        });

        // Goes up one level unless currentDir is a storage root; a missing or unreadable parent
        // leaves the listing as it is, but select mode is left either way.
        backButton.setOnClickListener(v -> {
            if (isRoot(currentDir)){
                return;
            }
            File temp= new File(currentDir);
            File parent = temp.getParentFile();
            if (parent != null && parent.canRead()) {
                itemsAdapter.setItems(loadItems(parent.getPath()));
            }

            itemsAdapter.exitSelectMode();
        });

        // Passes currentDir to the apply listener only when the folder exists and is writable;
        // otherwise a toast is shown.
        applyButton.setOnClickListener(v -> {
            File defD = new File(currentDir);
            if (defD.exists() && defD.canWrite()){
                if(listener != null) {
                    listener.OnClick(currentDir);
                }
            }else{
                CustomTools.ShowToast(getContext(),getString(R.string.folder_cant_write_error));
            }

        });

        // Toggles the new-folder card and focuses its name field when it is shown.
        createButton.setOnClickListener(v -> {
            if (folderCard.getVisibility()!=View.VISIBLE){
                folderCard.setVisibility(View.VISIBLE);
                folderName.requestFocus();
            }else {
                folderCard.setVisibility(View.GONE);
            }

        });

        // An empty name does nothing; otherwise mkdir creates one level under currentDir, and on
        // success the listing reloads and the card closes. The keyboard is hidden whether or not
        // creation worked.
        saveButton.setOnClickListener(v -> {
            if (folderName.getText().toString().length()==0){
              return;
            }

            File newFolder = new File(currentDir+File.separator+ folderName.getText());
            boolean success = newFolder.mkdir();
            if (success){
               itemsAdapter.setItems(loadItems(currentDir));
               itemsAdapter.notifyDataSetChanged();
               folderCard.setVisibility(View.GONE);
            }else{
                CustomTools.ShowToast(getContext(),getString(R.string.folder_create_error));
            }
            Commons.hideKeyboard(getActivity());
        });

        // Closes the card and clears the typed name.
        cancelButton.setOnClickListener(v -> {
            folderCard.setVisibility(View.GONE);
            folderName.setText("");
            Commons.hideKeyboard(getActivity());
        });


        // getExternalFilesDirs can return null entries for volumes that are not available;
        // dropping them means later indexing into dirs only sees real directories.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            List<File> mounted = new ArrayList<>();
            for (File d : requireContext().getExternalFilesDirs(null)) {
                if (d != null) mounted.add(d);
            }
            dirs = mounted.toArray(new File[0]);
        }else{
            dirs = new File[]{Environment.getExternalStorageDirectory()};
        }
        // The first load ran while dirs was still null, so isRoot could not match any root; this
        // pass recomputes the apply button state with dirs set.
        itemsAdapter.setItems(loadItems(currentDir));

        if (dirs!=null){
            if (dirs.length>1){
                // On the newer API path the full app-specific directory is kept; otherwise the
                // path is cut before "/Android", so "/storage/emulated/0/Android/data/x/files"
                // becomes "/storage/emulated/0".
                internal=FileUtils.isNewApiRequired() ? dirs[0].getAbsolutePath() : dirs[0].getAbsolutePath().substring(0,dirs[0].getAbsolutePath().indexOf("/Android"));
                external=FileUtils.isNewApiRequired() ? dirs[1].getAbsolutePath() : dirs[1].getAbsolutePath().substring(0,dirs[1].getAbsolutePath().indexOf("/Android"));
                folderButton.setVisibility(View.VISIBLE);
                // Labels the toggle by the volume the current path lies on; a path on neither
                // leaves the label unchanged.
                if ( currentDir.contains(internal)){
                    folderText.setText(R.string.int_folder);
                }else if (currentDir.contains(external)){
                    folderText.setText(R.string.sdcard_folder);
                }
                // Switches volumes: a path containing internal jumps to dirs[1], anything else to
                // dirs[0], each at its full app-specific directory rather than the cut path.
                folderButton.setOnClickListener(view -> {

                    if (dirs!=null) {
                        if (currentDir.contains(internal)) {
                            currentDir = dirs[1].getAbsolutePath();
                            folderText.setText(R.string.sdcard_folder);
                        } else {
                            currentDir = dirs[0].getAbsolutePath();
                            folderText.setText(R.string.int_folder);
                        }
                    }
                    itemsAdapter.setItems(loadItems(currentDir));
                });
            }else {
                folderButton.setVisibility(View.GONE);
            }
        }else{
            folderButton.setVisibility(View.GONE);
        }

        // Builds one multi-item send intent from the marked entries; cc follows the list index,
        // which equals the adapter position used as the mark key. Missing or zero-length files are
        // skipped, and each URI comes from FileProvider under the authority given here.
        shareButton.setOnClickListener(v -> {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            shareIntent.setType("*/*");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            SparseBooleanArray sparseArray=itemsAdapter.getSelectedItems();
            int cc=0;
            for (Item item : fileList) {
                if (sparseArray.get(cc) && item.exists() && item.length()!=0) {
                    Uri pic_URI = FileProvider.getUriForFile(getContext(),"com.example.android.fileprovider",item);
                    uris.add(pic_URI);
                }
                cc++;
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent,getString(R.string.menu_premode_title)));

        });

        // An empty selection only shows a toast.
        deleteButton.setOnClickListener(v -> {
            // Starts true and flips to false once any marked name contains ".db", which routes to
            // the deny dialog instead of the delete prompt.
            boolean error = true;
            SparseBooleanArray sparseArray=itemsAdapter.getSelectedItems();
            if (sparseArray.size()==0) {
                CustomTools.ShowToast(getContext(),getString(R.string.premodes_deleteall_empty));
                return;
            }
            // database files must not be deleted
            int cc=0;
            for (Item item : fileList) {
                if (sparseArray.get(cc)){
                    if (item.getName().contains(".db")){
                        error=false;
                    }
                }
                cc++;
            }
            if (!error) {
                showDeleteDenyDialog();
            }else {
                showDeleteDialog();
            }
        });
        return mView;
    }

    /**
     * Error dialog whose single close button only dismisses it.
     */
    private void showDeleteDenyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(getString(R.string.delete_fm_error));

        builder.setNegativeButton(R.string.close , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });

        builder.create().show();
    }

    /**
     * Asks for confirmation; on yes it deletes each marked entry, shows one toast if any delete
     * fails, then leaves select mode and reloads currentDir.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.external_gps_alert_title));
        builder.setMessage(getString(R.string.delete_fm_warning));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SparseBooleanArray sparseArray=itemsAdapter.getSelectedItems();
                boolean failed=false;
                int cc=0;
                for (Item item : fileList) {
                    if (sparseArray.get(cc) && !item.delete())
                        failed=true;
                    cc++;
                }
                if (failed) {
                    CustomTools.ShowToast(getContext(),getString(R.string.delete_fm_error));
                }

                // Select mode is left before reloading so the old position-keyed marks are not
                // carried onto the new listing.
                itemsAdapter.exitSelectMode();
                itemsAdapter.setItems(loadItems(currentDir));
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });

        builder.create().show();
    }

    /**
     * True only when the newer API path is active and dir equals one of the storage directories
     * exactly; on older APIs no path counts as root, so back climbs while a readable parent
     * exists.
     */
    private boolean isRoot(String dir) {
        boolean result = false;
        if (FileUtils.isNewApiRequired() && dirs!=null ){
            for (File root : dirs){
                if (dir.equals(root.getAbsolutePath())){
                    result=true;
                }
            }
        }
        return result;
    }


    public void setOnApplyClickListener(OnApplyClickListener listener){
        this.listener=listener;
    }

    /**
     * Receives the folder chosen with the apply button.
     */
    public interface OnApplyClickListener {
        void OnClick(String path);
    }

    /**
     * Receives the absolute path of a file tapped outside select mode.
     */
    public interface OnItemClickListener {
        void OnClick(String path);
    }

    /**
     * Enables or disables the create button and tints the icon1 and text1 views white or the
     * disabled colour to match.
     */
    private void setCreateButtonEnable(boolean enable){
        if (enable) {
            createButton.setEnabled(true);
            ((ImageView)mView.findViewById(R.id.icon1)).setColorFilter(getResources().getColor(R.color.colorWhite));
            ((TextView)mView.findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.colorWhite));
        }else {
            createButton.setEnabled(false);
            ((ImageView)mView.findViewById(R.id.icon1)).setColorFilter(getResources().getColor(R.color.colorLoginButton));
            ((TextView)mView.findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.colorLoginButton));
        }
    }

    /**
     * Same as setCreateButtonEnable for the apply button, using the icon2 and text2 views.
     */
    private void setApplyButtonEnable(boolean enable){
        if (enable) {
            applyButton.setEnabled(true);
            ((ImageView)mView.findViewById(R.id.icon2)).setColorFilter(getResources().getColor(R.color.colorWhite));
            ((TextView)mView.findViewById(R.id.text2)).setTextColor(getResources().getColor(R.color.colorWhite));
        }else {
            applyButton.setEnabled(false);
            ((ImageView)mView.findViewById(R.id.icon2)).setColorFilter(getResources().getColor(R.color.colorLoginButton));
            ((TextView)mView.findViewById(R.id.text2)).setTextColor(getResources().getColor(R.color.colorLoginButton));
        }
    }


    /**
     * Sets currentDir before anything else, so callers only pass the new path and read the updated
     * state afterwards.
     */
    private List<Item> loadItems(String path) {
        currentDir=path;
        // Inside startDir (any path containing it as text) create and apply are off; on older APIs
        // both are on elsewhere; on the newer API path create is off and apply is on only at a
        // storage root. Example: startDir /a/Download with path /a/Download/sub disables both.
        if (path.contains(startDir)){
            setCreateButtonEnable(false);
            setApplyButtonEnable(false);
        }else if (!FileUtils.isNewApiRequired()){
            setCreateButtonEnable(true);
            setApplyButtonEnable(true);
        }
        else {
            setCreateButtonEnable(false);
            if (!isRoot(currentDir)){
                setApplyButtonEnable(false);
            }else{
                setApplyButtonEnable(true);
            }
        }

        pathText.setText(path);
        // Keeps readable directories and readable files whose name ends with one of fileFormats;
        // listFiles returns null for an unreadable or non-directory path, which yields an empty
        // list below.
        File[] dir = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.canRead()){
                    if (file.isFile()){
                        if (fileFormats!=null){
                            for (String format : fileFormats){
                                if (file.getName().endsWith(format)){
                                    return true;
                                }
                            }
                            return false;
                        }else {
                            return true;
                        }
                    }else return file.isDirectory();
                }
                return false;

            }
        });
        List<Item> fileList = new ArrayList<>();
        if (dir!=null){
            for (File file : dir) {
                int iconId;
                if (file.isFile()) {
                    iconId = R.drawable.ic_mng_file;
                } else {
                    iconId = R.drawable.ic_folder_open;
                }
                Drawable icon;
                // Below API 21 vector icons are loaded through VectorDrawableCompat, which
                // supports vector resources on those versions.
                if (Build.VERSION.SDK_INT < 21)
                    icon = VectorDrawableCompat.create(getResources(),iconId,getActivity().getTheme());
                else
                    icon = ContextCompat.getDrawable(getActivity().getApplicationContext(),iconId);
                fileList.add(new Item(file.getPath(),icon));
            }
            // Item.compareTo only separates folders from files and Collections.sort is stable, so
            // folders come first and each group keeps the order listFiles returned.
            Collections.sort(fileList);}
        return fileList;
    }




    /**
     * Binds items to rows and owns select mode; selectedItems is keyed by adapter position, so a
     * change to items needs the marks cleared or rebuilt to stay aligned.
     */
    private class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemHolder> {

        private List<Item> items;
        private SparseBooleanArray selectedItems;
        private boolean selectMode=false;
        public ItemsAdapter(List<Item> itemList) {
            this.items = itemList;
            selectedItems = new SparseBooleanArray();
        }

        /**
         * Copies into the existing list rather than replacing it, which keeps the fragment's
         * fileList pointing at the shown items.
         */
        public void setItems(List<Item> itemList) {
            items.clear();
            items.addAll(itemList);
            notifyDataSetChanged();
        }

        @Override
                public ItemHolder onCreateViewHolder (ViewGroup viewGroup,int viewType){
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                return new ItemHolder(inflater.inflate(R.layout.list_item, viewGroup,false));
         }

             @Override
         public void onBindViewHolder (@NonNull ItemHolder itemHolder,int i){
                Item item = items.get(i);
                itemHolder.tvItemName.setText(item.getName());
                itemHolder.ivItemIcon.setImageDrawable(item.getIcon());

                // The checkbox shows only for files in select mode; folder rows get a hidden,
                // unchecked box so a recycled view does not carry an old checked state.
                if (!selectMode) {
                    itemHolder.cbFile.setVisibility(View.INVISIBLE);
                }
                else if (!item.isDirectory()){
                    itemHolder.cbFile.setVisibility(View.VISIBLE);
                    itemHolder.cbFile.setChecked(selectedItems.get(i));
                }else {
                    itemHolder.cbFile.setVisibility(View.INVISIBLE);
                    itemHolder.cbFile.setChecked(false);
                }

        }
            @Override
        public int getItemCount () {
            return items.size();
        }

        /**
         * Returns the live array, not a copy; callers read it by position.
         */
        public SparseBooleanArray getSelectedItems (){
            return selectedItems;
        }

        /**
         * Replaces the marks wholesale; used when restoring saved state.
         */
        public void setSelectedItems (SparseBooleanArray selectedItems){
            this.selectedItems = selectedItems;
        }

        /**
         * Marks every file position; folders are skipped so they never count toward a selection.
         */
        public void selectAll(){
            for (int i = 0; i < items.size();i++){
                if (!items.get(i).isDirectory())selectedItems.put(i, true);
            }
            notifyDataSetChanged();
        }

        /**
         * Removes every mark and redraws all rows.
         */
        public void deselectAll(){
            for (int i = 0; i < items.size();i++){
                selectedItems.clear();
            }
            notifyDataSetChanged();
        }

        /**
         * True when every file position is marked; a list with no files, empty or only folders,
         * counts as all selected. Example: [folder, a.txt, b.txt] with position 1 marked gives
         * false; marking 2 as well gives true.
         */
        public boolean isAllSelected(){
            boolean result = true;
            for (int i = 0; i < items.size();i++){
                if (!items.get(i).isDirectory() && !selectedItems.get(i)){
                    result = false;
                }
            }
            return result;
        }

        /**
         * Resets marks and mode together, restores the create and apply bar and hides the
         * select-all button.
         */
        public void exitSelectMode(){
            selectedItems.clear();
            selectMode=false;
            setButtonsMainButtonsVisibility(true);
            selectButton.setVisibility(View.GONE);
            notifyDataSetChanged();
        }

        public boolean isSelectMode(){
            return selectMode;
        }

        public void setSelectMode(boolean value){
            this.selectMode=value;
        }

        /**
         * Holds one row's views and wires its tap, checkbox and long-press handlers, which read
         * the row's position when the event fires.
         */
        private class ItemHolder extends RecyclerView.ViewHolder {

            private ImageView ivItemIcon;
            private TextView tvItemName;
            private CheckBox cbFile;
            private RelativeLayout layout;

            public ItemHolder(@NonNull View itemView) {
                super(itemView);

                ivItemIcon=itemView.findViewById(R.id.item_icon_imageview);
                tvItemName=itemView.findViewById(R.id.item_name_textview);
                cbFile=itemView.findViewById(R.id.file_checkbox);
                layout=itemView.findViewById(R.id.list_layout);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        // NO_POSITION appears while the row is being removed or rebound; such
                        // events are ignored.
                        if (pos != RecyclerView.NO_POSITION) {
                            // Outside select mode a folder opens in place and a file goes to
                            // onItemClickListener.
                            if(!selectMode) {
                                if (items.get(pos).isDirectory()) {
                                    setItems(loadItems(items.get(pos).getAbsolutePath()));
                                } else {
                                    if(onItemClickListener != null) {
                                        onItemClickListener.OnClick(items.get(pos).getAbsolutePath());
                                    }
                                }
                            }else {
                                    // In select mode folders ignore taps; a file's mark toggles,
                                    // the select-all tint updates, and removing the last mark
                                    // leaves select mode entirely.
                                    if (items.get(pos).isDirectory()) {
                                        return;
                                    }
                                    if (!selectedItems.get(pos)) {
                                        selectedItems.put(pos, true);
                                    } else {
                                        selectedItems.delete(pos);
                                    }
                                    if (isAllSelected()) {
                                        selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                                    } else {
                                        selectButton.setColorFilter(Color.WHITE);
                                    }
                                    if (selectedItems.size()==0){
                                        selectMode=false;
                                        notifyDataSetChanged();
                                        selectButton.setVisibility(View.GONE);
                                        setButtonsMainButtonsVisibility(true);
                                    }else{
                                        notifyItemChanged(pos);
                                    }
                                }
                        }
                    }
                });
                // Toggles the mark like a row tap but stays in select mode even when no marks
                // remain.
                cbFile.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        if (selectMode) {
                            if (!selectedItems.get(pos)) {
                                selectedItems.put(pos, true);
                            } else {
                                selectedItems.delete(pos);
                            }
                            if (isAllSelected()) {
                                selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                            } else {
                                selectButton.setColorFilter(Color.WHITE);
                            }

                        }
                    }
                });
                // Long-pressing a file enters select mode with that file marked and swaps the
                // bottom bar; returning true consumes the press so the row's click handler does
                // not also run.
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            if (!items.get(pos).isDirectory()) {
                                selectMode = true;
                                selectedItems.put(pos, true);
                                selectButton.setVisibility(View.VISIBLE);
                                if (isAllSelected()) {
                                    selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                                } else {
                                    selectButton.setColorFilter(Color.WHITE);
                                }
                                setButtonsMainButtonsVisibility(false);
                                notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                });

            }

        }
    }

    /**
     * false shows share and delete and hides create and apply; true does the reverse. The storage
     * toggle is touched only when two volumes exist, since otherwise it stays hidden.
     */
    private void setButtonsMainButtonsVisibility(boolean vis) {
        if (!vis) {
            shareButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            if (dirs!=null && dirs.length>1){
               folderButton.setVisibility(View.GONE);
            }
            createButton.setVisibility(View.GONE);
            applyButton.setVisibility(View.GONE);
        }else {
            shareButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            if (dirs!=null && dirs.length>1){
                folderButton.setVisibility(View.VISIBLE);
            }
            createButton.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reflects the last path passed to loadItems.
     */
    public String getCurrentDir(){
        return currentDir;
    }

    /**
     * Leaves select mode if it is active and reports whether it did; also false when the view has
     * not been built yet.
     */
    public boolean clearSelected() {
        if (itemsAdapter == null) return false;
        if(itemsAdapter.isSelectMode()) {
            itemsAdapter.exitSelectMode();
            return true;
        }
        return false;
    }

    /**
     * Stores the start path under the key that onCreateView reads.
     */
    public static FileManager newInstance(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("path",path);
        FileManager fragment = new FileManager();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Saves the path, select mode and marks as Gson JSON under the keys onCreateView reads back;
     * itemsAdapter must already exist, so onCreateView has to have run.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.v(Tag,"Save state", false);
        outState.putString("path", currentDir);
        outState.putBoolean("selectmode",itemsAdapter.isSelectMode());
        outState.putString("selected",new Gson().toJson(itemsAdapter.getSelectedItems()));
    }
}
