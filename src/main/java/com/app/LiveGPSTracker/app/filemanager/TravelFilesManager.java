/*
 * Shows a browsable list of the readable files and folders under a start directory. The user can
 * open a file in another app, or long-press to enter a select mode and then share or delete
 * several files. loadItems reads a directory into Item entries and also sets currentDir and the
 * title text, so every navigation step goes through it. The fragment's fileList and the adapter's
 * items are the same list object, because setItems clears and refills it in place. The selection
 * is a SparseBooleanArray of positions in that list, so the share and delete loops can walk
 * fileList with a running index, and the path, select mode and selection survive recreation
 * through the saved-state bundle.
 */
package com.app.LiveGPSTracker.app.filemanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TravelFilesManager extends Fragment {

    private RecyclerView fileListRV;
    private ImageView backButton;
    private ImageView selectButton;
    private RelativeLayout shareButton;
    private RelativeLayout delButton;
    private TextView pathText;
    private LinearLayout menuLayout;
    private ItemsAdapter itemsAdapter;
    private List<Item> fileList;
    private View mView;
    /**
     * Optional list of name endings a file must have to be listed; when null, every readable file
     * passes the filter in loadItems.
     */
    private String[] fileFormats=null;
    // Current directory that user see
    private String currentDir;
    // User can't go higher this dir from default dir
    private String startDir;

    private final String Tag="FileManager";

    /**
     * Finds the views, takes the directory from the arguments or, after recreation, from the saved
     * state, fills the list and wires the toolbar buttons. The views must be found before
     * loadItems runs, since it writes to pathText.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.filemanager_layout, container, false);
        // Initialize views and button listeners
        selectButton = mView.findViewById(R.id.select_button);
        backButton=mView.findViewById(R.id.back_button);
        pathText =mView.findViewById(R.id.path_text);
        fileListRV =mView.findViewById(R.id.file_list);
        menuLayout=mView.findViewById(R.id.navigation);
        shareButton=mView.findViewById(R.id.share_button);
        delButton=mView.findViewById(R.id.delete_button);

        // Initialize list of files and directories and apply to adapter
        // The explorer starts from the directory passed in the arguments

        Bundle b = getArguments();
        // startDir only ever comes from the arguments, so the upper limit for the back button
        // stays the same across recreation while currentDir may be deeper.
        if (b!=null) {
            currentDir=b.getString("path");
            startDir=b.getString("path");
        }

        if (savedInstanceState!=null) {
            currentDir=savedInstanceState.getString("path");

            // Hiding back at the start directory keeps the user from climbing above it; for
            // example, with start /data/tracks and restored path /data/tracks/sub the button is
            // shown.
            if (currentDir.equals(startDir)) {backButton.setVisibility(View.INVISIBLE);}
            else {backButton.setVisibility(View.VISIBLE);}
        }

        // Init some objects
        fileList = loadItems(currentDir);
        // Set RecyclerView settings
        fileListRV.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter keeps this exact list object, and later setItems calls refill it in place,
        // so fileList always matches the shown rows and the selection positions.
        itemsAdapter = new ItemsAdapter(fileList);
        fileListRV.setAdapter(itemsAdapter);

        // Set former state if fragment restored
        if (savedInstanceState!=null) {
            boolean selectmode=savedInstanceState.getBoolean("selectmode");
            itemsAdapter.setSelectMode(selectmode);

            // The selection was saved with SparseBooleanArray.toString and is parsed back here,
            // after the items are loaded, so its positions refer to the same directory listing.
            itemsAdapter.setSelectedItems(Commons.sparseBooleanArrayfromString(savedInstanceState.getString("selected")));
            itemsAdapter.notifyDataSetChanged();

            // show activity elements
            if (selectmode) {
                selectButton.setVisibility(View.VISIBLE);
                // The select-all button gets the accent tint when every file is selected and white
                // otherwise; the same rule is repeated after each selection change.
                if(itemsAdapter.isAllSelected())
                    selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                else
                    selectButton.setColorFilter(Color.WHITE);

                menuLayout.setVisibility(View.VISIBLE);
            }
        }
        // Toggles between selecting every file and clearing the selection, deciding from the
        // current selection rather than a stored flag.
        selectButton.setOnClickListener(view -> {
            if (itemsAdapter.isAllSelected()) {
                itemsAdapter.deselectAll();
                selectButton.setColorFilter(Color.WHITE);
            } else {
                itemsAdapter.selectAll();
                selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
            }
        });

        // Set listener for backButton in toolbar
        backButton.setOnClickListener(view -> {
            // getParentFile returns null at the file-system root and unreadable parents are
            // skipped, so the list changes only when the parent can be listed.
            File parentDir = new File(currentDir).getParentFile();
            if ((parentDir != null) && parentDir.canRead()) {
                itemsAdapter.setItems(loadItems(parentDir.getPath()));
                // Reaching startDir hides the button, e.g. going up from /data/tracks/sub with
                // startDir /data/tracks; the button is shown again only by entering a folder.
                if (parentDir.getPath().equals(startDir)) {
                    backButton.setVisibility(View.INVISIBLE);
                }
            }
            // Select mode is left on every back press, even when the directory did not change, so
            // old selection positions never apply to a new listing.
            itemsAdapter.exitSelectMode();
        });

        delButton.setOnClickListener(view -> {
            SparseBooleanArray sba=itemsAdapter.getSelectedItems();
            // An empty selection only shows a toast and keeps the current mode.
            if (sba.size()==0) {
                CustomTools.ShowToast(getContext(), getString(R.string.premodes_deleteall_empty));
                return;
            }

            // Check if selected file has DB - show descriptive alertdialog
            int i=0;
            // Any selected entry whose name contains .db anywhere, such as track.db or
            // track.db-journal, leads to the refusal dialog instead of the confirmation.
            boolean flag=true;
            for (Item file:fileList) {
                if (sba.get(i++) && file.getName().contains(".db")) {
                    flag=false;
                }
            }
            if (flag) {
                showDeleteDialog();
            } else {
                showDeleteDenyDialog();
            }
        });

        shareButton.setOnClickListener(view -> {
            Intent intent= new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.setType("*/*");
            ArrayList files = new ArrayList();

            SparseBooleanArray sba=itemsAdapter.getSelectedItems();
            int i=0;
            for (Item f:fileList) {
                if (sba.get(i++)) {
                    // Only existing non-empty files are attached, each as a content URI built with
                    // the FileProvider authority string so the receiving app can read it.
                    if (f.exists() && (f.length()!=0)) {
                        files.add(FileProvider.getUriForFile(getContext(),
                                "com.example.android.fileprovider", f));
                    }
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            // The chooser is started in every case, even when no file qualified and the stream
            // list is empty.
            startActivity(Intent.createChooser(intent, getString(R.string.menu_premode_title)));
        });

        return mView;
    }

    /**
     * Tells the user the selection cannot be deleted; the Close button only dismisses the dialog.
     */
    private void showDeleteDenyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(getString(R.string.delete_fm_error));
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {}
        });
        builder.create().show();
    }

    /**
     * Asks for confirmation; only the Yes button deletes anything.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.external_gps_alert_title));
        builder.setMessage(getString(R.string.delete_fm_warning));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {
                SparseBooleanArray sba=itemsAdapter.getSelectedItems();
                boolean failed=false;
                int i=0;
                for (Item file:fileList) {
                    // Deletion goes on after a failure so every selected file is tried; a single
                    // toast reports that at least one failed.
                    if (sba.get(i++) && !file.delete()) {
                        failed=true;
                    }
                }
                if (failed) {
                    CustomTools.ShowToast(getContext(), getString(R.string.delete_fm_error));
                }
                // The selection is cleared before reloading, since its old positions would
                // otherwise mark different entries in the new listing.
                itemsAdapter.exitSelectMode();
                itemsAdapter.setItems(loadItems(currentDir));
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {}
        });
        builder.create().show();
    }

    // Get list of items in current directory
    private List<Item> loadItems(String path) {
        // Navigation depends on this side effect: each load sets currentDir, which the back
        // button, the delete reload and the saved state read.
        currentDir = path;
        // Only the last path segment is shown, e.g. /data/tracks/sub shows sub.
        pathText.setText(path.substring(path.lastIndexOf(File.separator) + 1));

        // Apply some filters
        File[] fileArray = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File p1) {
                // Unreadable entries are dropped; readable directories are always kept, and
                // readable files only when fileFormats is null or one of its endings matches.
                if (p1.canRead()) {
                    if (p1.isFile()) {
                        // Apply extension filter if exists
                        if (fileFormats!= null) {
                            for (String format:fileFormats) {
                                if (p1.getName().endsWith(format)) {
                                    return true;
                                }
                            } return false;
                        }
                        return true;
                    } else return p1.isDirectory();
                } else return false;
            }
        });

        // Initialize List
        List<Item> items = new ArrayList<>();

        // Load icons for files and directories
        if ((fileArray!=null) && (fileArray.length!=0)) {
            // listFiles returns null when the path cannot be listed as a directory; that case and
            // an empty folder both give an empty list.
            for (File f : fileArray) {
                Item item;
                int iconId = f.isFile() ? R.drawable.ic_mng_file : R.drawable.ic_folder_open;
                Drawable icon;
                // Before Lollipop the vector icons are built with VectorDrawableCompat against the
                // activity theme; later versions load them through ContextCompat.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    VectorDrawableCompat vectorIcon = VectorDrawableCompat.create(getResources(), iconId, getActivity().getTheme());
                    icon = vectorIcon;
                } else {
                    icon = ContextCompat.getDrawable(getActivity().getApplicationContext(), iconId);
                }
                item = new Item(f.getPath(), icon);
                items.add(item);
            }
            // Sorting by the items' natural ordering fixes the positions once per load, and the
            // selection indexes into that order until the next load.
            Collections.sort(items);
        }

        return items;
    }

    /**
     * Puts the start directory in the arguments under the key path, which onCreateView reads as
     * both the start and the current directory.
     */
    public static TravelFilesManager newInstance(String path) {
        Bundle args=new Bundle();
        args.putString("path",path);
        TravelFilesManager fragment=new TravelFilesManager();
        fragment.setArguments(args);
        return fragment;
    }

    public String getCurrentDir() {
        return currentDir;
    }

    /**
     * Returns true only when select mode was active and has now been left; returns false when the
     * adapter does not exist yet or select mode is off.
     */
    public boolean clearSelected() {
        if ((itemsAdapter!=null) && itemsAdapter.isSelectMode()) {
            itemsAdapter.exitSelectMode();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.v(Tag, "Save state", false);
        // Uses the same key as the arguments, but on restore it only replaces currentDir, not
        // startDir.
        outState.putString("path", currentDir);
        outState.putBoolean("selectmode",itemsAdapter.isSelectMode());
        outState.putString("selected", itemsAdapter.getSelectedItems().toString());
    }

    /**
     * Binds the shared item list to rows and owns the select-mode flag and the position-keyed
     * selection, which it also reflects in the fragment's toolbar views.
     */
    private class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemHolder> {

        private List<Item> items;
        private SparseBooleanArray selectedItems;
        private boolean selectMode = false;

        public ItemsAdapter(List<Item> items) {
            this.items=items;
            this.selectedItems=new SparseBooleanArray();
        }

        /**
         * Copies into the existing list instead of replacing the reference, which keeps the
         * fragment's fileList pointing at the shown items.
         */
        public void setItems(List<Item> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_item, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {

            Item item = items.get(position);
            holder.tvItemName.setText(item.getName());
            holder.ivItemIcon.setImageDrawable(item.getIcon());

            // Checkboxes use INVISIBLE rather than GONE, so they keep their space and the row
            // layout does not shift when select mode turns on.
            if (selectMode==false) {
                holder.cbFile.setVisibility(View.INVISIBLE);
            } else {
                // Show checkboxes only for files
                if (!item.isDirectory()) {
                    holder.cbFile.setVisibility(View.VISIBLE);
                    holder.cbFile.setChecked(selectedItems.get(position));
                } else {
                    holder.cbFile.setVisibility(View.INVISIBLE);
                    // A recycled row can still carry a checked state from a file row, so directory
                    // rows are unchecked explicitly.
                    holder.cbFile.setChecked(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public SparseBooleanArray getSelectedItems() {
            return selectedItems;
        }

        public void setSelectedItems(SparseBooleanArray selectedItems) {
            this.selectedItems=selectedItems;
        }

        /**
         * Directories are skipped, matching the rule that only files can be selected.
         */
        public void selectAll() {
            for (int i=0;i<items.size();i++) {
                if (!items.get(i).isDirectory()) {
                    selectedItems.put(i,true);
                }
            }
            notifyDataSetChanged();
        }

        public void deselectAll() {
            for (int i=0;i<items.size();i++) {
                selectedItems.clear();
            }
            notifyDataSetChanged();
        }

        /**
         * True when every file position is selected, so a listing with no files gives true. For
         * [folder, a.txt, b.txt] with only position 1 selected it returns false.
         */
        public boolean isAllSelected() {
            boolean flag=true;
            for (int i=0;i<items.size();i++) {
                if (!items.get(i).isDirectory() && !selectedItems.get(i)) {
                    flag=false;
                }
            }
            return flag;
        }


        /**
         * Also resets the toolbar by hiding the select button and the menu and restoring the white
         * tint, then rebinds all rows to hide the checkboxes.
         */
        public void exitSelectMode() {
            selectedItems.clear();
            selectMode=false;
            selectButton.setVisibility(View.INVISIBLE);
            selectButton.setColorFilter(Color.WHITE);
            menuLayout.setVisibility(View.GONE);
            notifyDataSetChanged();
        }

        public boolean isSelectMode() {
            return selectMode;
        }

        /**
         * Only sets the flag; the caller must refresh the rows, as onCreateView does after
         * restoring.
         */
        public void setSelectMode(boolean selectMode) {
            this.selectMode=selectMode;
        }

        private class ItemHolder extends RecyclerView.ViewHolder {

            private ImageView ivItemIcon;
            private TextView tvItemName;
            private CheckBox cbFile;

            public ItemHolder(View itemView) {
                super(itemView);
                ivItemIcon =itemView.findViewById(R.id.item_icon_imageview);
                tvItemName =itemView.findViewById(R.id.item_name_textview);
                cbFile=itemView.findViewById(R.id.file_checkbox);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives NO_POSITION when the row has no valid adapter
                        // position, so such clicks are ignored.
                        int pos = ItemHolder.this.getAdapterPosition();
                        if (pos!=RecyclerView.NO_POSITION) {
                           if (selectMode) {
                               // Opening a folder in select mode leaves select mode first, so no
                               // selection carries over into the new folder.
                               if (items.get(pos).isDirectory()) {
                                   itemsAdapter.exitSelectMode();
                                   itemsAdapter.setItems(loadItems(items.get(pos).getAbsolutePath()));
                                   backButton.setVisibility(View.VISIBLE);
                               } else {
                                   // A tap toggles the file: an unset or false entry becomes true
                                   // and a true entry is removed, and only this row is redrawn.
                                   if (!selectedItems.get(pos)) {
                                       selectedItems.put(pos, true);
                                   } else {
                                       selectedItems.delete(pos);
                                   }
                                   if (isAllSelected())
                                       selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                                   else
                                       selectButton.setColorFilter(Color.WHITE);

                                   notifyItemChanged(pos);
                               }
                           }
                           else {
                               if (items.get(pos).isDirectory()) {
                                   itemsAdapter.setItems(loadItems(items.get(pos).getAbsolutePath()));
                                   backButton.setVisibility(View.VISIBLE);
                               }
                               else {
                                   // The file is handed to the viewer as a content URI built with
                                   // the FileProvider authority string, with read access granted.
                                   Uri u= FileProvider.getUriForFile(getContext(), "com.example.android.fileprovider", items.get(pos));
                                   getActivity().grantUriPermission(getActivity().getPackageName(), u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                   // The MIME type comes from the name, and later checks override
                                   // earlier ones, so a name containing .db anywhere, such as
                                   // notes.db.txt, ends up with the SQLite type.
                                   String type = "*/*";
                                   if (items.get(pos).getName().endsWith(".log") || items.get(pos).getName().endsWith(".txt")) {
                                       type = "text/*";
                                   }

                                   if (items.get(pos).getName().endsWith(".jpg") || items.get(pos).getName().endsWith(".png") ||
                                       items.get(pos).getName().endsWith(".bmp")) {
                                       type = "image/*";
                                   }

                                   if (items.get(pos).getName().endsWith(".3gp") || items.get(pos).getName().endsWith(".mpg") ||
                                       items.get(pos).getName().endsWith(".mpeg") || items.get(pos).getName().endsWith(".mpe") ||
                                       items.get(pos).getName().endsWith(".mp4") || items.get(pos).getName().endsWith(".avi") ) {
                                       type = "video/*";
                                   }

                                   if (items.get(pos).getName().contains(".db")) {
                                       type="application/vnd.sqlite3";
                                   }

                                   Intent newIntent=new Intent(Intent.ACTION_VIEW).
                                       setDataAndType(u, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).
                                       addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                   // If no app accepts the chosen type, the same intent is retried
                                   // as text; a second failure shows a toast.
                                   try {
                                       startActivity(newIntent);
                                   }
                                   catch (Exception e) {
                                       newIntent.setDataAndType(u, "text/*");
                                       try {
                                           startActivity(newIntent);
                                       }
                                       catch (Exception ee) {
                                           CustomTools.ShowToast(getContext(), getString(R.string.no_app_error));
                                       }
                                   }
                               }
                           }
                        }
                    }
                });

                // The CheckBox has already toggled itself on click, so only the selection and the
                // select-all tint are updated, without rebinding the row.
                cbFile.setOnClickListener(v -> {
                    int position=ItemHolder.this.getAdapterPosition();
                    if (position!=RecyclerView.NO_POSITION) {
                        if (selectMode) {
                            if (selectedItems.get(position)==false) {
                                selectedItems.put(position, true);
                            } else {
                                selectedItems.delete(position);
                            }
                            if (isAllSelected())
                                selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                            else
                                selectButton.setColorFilter(Color.WHITE);
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Select mode starts even when the position is no longer valid; the
                        // pressed entry is marked only if it is a file.
                        selectMode=true;

                        int position=ItemHolder.this.getAdapterPosition();
                        if (position!=RecyclerView.NO_POSITION) {
                            if (!items.get(position).isDirectory())
                                selectedItems.put(position, true);
                            selectButton.setVisibility(View.VISIBLE);
                            if (isAllSelected())
                                selectButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                            else
                                selectButton.setColorFilter(Color.WHITE);
                        }
                        menuLayout.setVisibility(View.VISIBLE);
                        // Every row is rebound so all file checkboxes appear at once.
                        notifyDataSetChanged();
                        return true;
                    }
                });
            }
        }

    }
}
