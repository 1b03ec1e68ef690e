/*
 * Lists the files of one or two directories, filtered by a FilesFilter and sorted, and shows each
 * file as a row with an icon, a display name and a modification time. setPath, setPath2 and
 * refresh each rebuild the files array from a fresh scan. They also clear a cache of TemplateInfo
 * data, keyed by position, which getName and getDescription fill lazily from a .info file beside
 * each item. Because the cache is keyed by position, it is rebuilt on every refresh so that cached
 * entries match the rows.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotro.inspector_core.R;
import com.dalvotro.main.FileUtils;
import com.dalvotro.reporter.report.TemplateInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.htmlparser.util.ParserException;

public class FilesAdapter extends BaseAdapter {
    /**
     * accept decides which files from both directories appear. getIcon receives the full file
     * name, extension included.
     */
    public interface FilesFilter {
        public boolean accept(File file);

        public Drawable getIcon(String name);
    }

    FilesFilter filter = null;
    String currentPath = null;
    /**
     * This second directory is merged into the same list. When it is null, only currentPath is
     * scanned.
     */
    String currentPath2 = null;
    /**
     * Cached .info data by list position, valid only until the next refresh replaces the map.
     */
    HashMap<Integer, TemplateInfo> templateInfos;
    /**
     * Starts empty so getCount is 0 before any path has been scanned.
     */
    File[] files = new File[0];

    enum SORT_MODE {
        modified_date, ascending, descending
    };

    SORT_MODE sort_mode = SORT_MODE.modified_date;

    /**
     * Takes effect only at the next refresh; the current array is not re-sorted.
     */
    public void setSortMode(SORT_MODE mode) {
        this.sort_mode = mode;
    }

    /**
     * Leaves currentPath null, so setPath must be called before refresh.
     */
    public FilesAdapter(FilesFilter filter) {
        super();
        this.filter = filter;
    }

    public FilesAdapter(FilesFilter filter, String currentPath) {
        super();
        this.filter = filter;
        setPath(currentPath);
    }

    /**
     * The second directory is added only when it differs from the first ignoring case, so one
     * folder is not listed twice. Each setter refreshes, so this constructor can scan twice.
     */
    public FilesAdapter(FilesFilter filter, String currentPath, String currentPath2) {
        super();
        this.filter = filter;
        this.currentPath = currentPath;
        setPath(currentPath);
        if (currentPath2 != null && !currentPath.equalsIgnoreCase(currentPath2)) setPath2(currentPath2);
    }

    public void setPath(String currentPath) {
        this.currentPath = currentPath;
        refresh();
    }

    public void setPath2(String currentPath) {
        this.currentPath2 = currentPath;
        refresh();
    }

    /**
     * Invalidates the view first, then rebuilds the cache and the array. listFiles returns null
     * for a missing or unreadable directory, which is skipped and contributes no entries.
     */
    public void refresh() {
        notifyDataSetInvalidated();
        templateInfos = new HashMap<Integer, TemplateInfo>();
        ArrayList<File> arrayFiles = new ArrayList<File>();
        File f = new File(currentPath);
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (filter.accept(file)) {
                    arrayFiles.add(file);
                }
            }
        }
        if (currentPath2 != null) {
            f = new File(currentPath2);
            files = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (filter.accept(file)) {
                        arrayFiles.add(file);
                    }
                }
            }
        }

        // sort the list of files before adding them to the list.
        files = arrayFiles.toArray(new File[arrayFiles.size()]);
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                int i = 0;
                // Newest first: the comparison is negated, so a file with lastModified 200 sorts
                // before one with 100.
                if (sort_mode == SORT_MODE.modified_date) {
                    Date f1D = new Date(f1.lastModified());
                    Date f2D = new Date(f2.lastModified());
                    i = f1D.compareTo(f2D);
                    i = -i;
                } else if (sort_mode == SORT_MODE.ascending) {
                    // Case-sensitive name order, so B.tmplz comes before a.tmplz because uppercase
                    // letters compare lower.
                    i = f1.getName().compareTo(f2.getName());
                } else if (sort_mode == SORT_MODE.descending) {
                    // Compares whole abstract paths rather than names, reversed. With two
                    // directories, the directory part decides the order first.
                    i = f1.compareTo(f2);
                    i = -i;
                }
                return i;
            }
        });
        if (files != null) {
            this.files = files;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int i) {
        return files[i];
    }

    /**
     * Keeps the name up to its first dot, so report.v2.tmplz gives report.
     */
    public String getFileName(int i) {
        String name = files[i].getName();
        return name.substring(0, name.indexOf('.'));
    }

    public String getFullFileName(int i) {
        return files[i].getName();
    }

    public String getFilePath(int i) {
        return files[i].getAbsolutePath();
    }

    /**
     * Prefix match over the sorted array that returns the first hit, or null. The prefix rep
     * matches both report.tmplz and repair.jet, and whichever sorts first wins.
     */
    public String getFilePath(String name) {
        for (File file : files) {
            if (file.getName().startsWith(name)) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * The .info path is the item path with its extension replaced. A load error is printed and the
     * partly filled TemplateInfo is still cached. When no .info file exists nothing is cached, so
     * the disk is checked again on each call. Without a short description, the name without
     * extension is returned.
     */
    public String getDescription(int i) {
        TemplateInfo templateInfo = templateInfos.get(i);
        if (templateInfo == null) {
            String path = FileUtils.removeExtension(getFilePath(i));
            path = path + ".info";
            File info = new File(path);
            if (info.exists()) {
                templateInfo = new TemplateInfo();
                try {
                    templateInfo.load(info);
                } catch (ParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                templateInfos.put(i, templateInfo);
            }
        }

        String desc = null;
        if (templateInfo != null) {
            desc = templateInfo.getShortDescription();
        }
        if (desc == null)
            desc = getFileName(i);
        return desc;
    }

    /**
     * Uses the same lookup and shared cache as getDescription but returns the TemplateInfo name,
     * so whichever runs first for a position loads the file.
     */
    public String getName(int i) {
        TemplateInfo templateInfo = templateInfos.get(i);
        if (templateInfo == null) {
            String path = FileUtils.removeExtension(getFilePath(i));
            path = path + ".info";
            File info = new File(path);
            if (info.exists()) {
                templateInfo = new TemplateInfo();
                try {
                    templateInfo.load(info);
                } catch (ParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                templateInfos.put(i, templateInfo);
            }
        }

        String desc = null;
        if (templateInfo != null) {
            desc = templateInfo.getName();
        }
        if (desc == null)
            desc = getFileName(i);
        return desc;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_file, null);
        }

        // Row and child views are tagged with the position so handlers can find the item.
        v.setTag(position);

        final ImageView iv = (ImageView) v.findViewById(R.id.filetype_icon);
        iv.setTag(position);
        if (iv != null) {
            iv.setImageDrawable(filter.getIcon(getFullFileName(position)));
        }

        final TextView tv = (TextView) v.findViewById(android.R.id.text1);
        tv.setTag(position);
        tv.setText(getName(position));

        final TextView tv1 = (TextView) v.findViewById(android.R.id.text2);
        tv1.setTag(position);

        long d = ((File) getItem(position)).lastModified();
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(d));
        tv1.setText(s);

        return v;
    }
}
