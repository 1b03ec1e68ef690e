/*
 * Keeps one open report database, held in a static field and reached through a lazily built
 * singleton, and tells registered listeners when it is opened, created, merged or closed. Reports,
 * templates and partial reports are H2 database files whose type is read from and written into the
 * file name suffix. Static helpers bundle such a database and an optional info stream into a
 * package file, and read the info or database back out. Merging walks a second report's sections,
 * pages, pictures, items and comments, matching them by UUID. Differing properties go to a
 * conflict listener, and missing objects are copied into the open report.
 */
package com.dalvotro.reporter.report;

import com.dalvotro.main.Exceptions;
import com.dalvotro.main.FilePackage;
import com.dalvotro.main.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.htmlparser.util.ParserException;

public class ReportServiceHandler
{

  /**
   * Static, so the singleton and every caller share the same open report; null means nothing is
   * open. Events pass this field, so listeners see its value at the moment of firing.
   */
  static private Report report = null;

  /**
   * Listeners in registration order; a listener added twice is called twice, and remove drops only
   * the first match.
   */
  protected ArrayList<ReportEventListener> listenerList = new ArrayList< ReportEventListener>();

  public void addReportEventListener(ReportEventListener listener)
  {
    listenerList.add(listener);
  }

  public void removeReportEventListener(ReportEventListener listener)
  {
    listenerList.remove(listener);
  }

  void fireReportEvent(ReportEventListener.ReportEvent event)
  {
    // Works on a copy of the list, so a listener may add or remove listeners from inside
    // reportEvent without disturbing this loop.
    ReportEventListener[] listeners = listenerList.toArray(new ReportEventListener[0]);
    for (ReportEventListener listener : listeners)
      listener.reportEvent(event, report);
  }

  public static ReportServiceHandler getInstance()
  {
    // The holder class is not initialised until this first call, so the instance is built lazily
    // and only once, as the JVM guarantees for class initialisation.
    return ReportServiceHandlerHolder.INSTANCE;
  }

  private static class ReportServiceHandlerHolder
  {

    private static final ReportServiceHandler INSTANCE = new ReportServiceHandler();
  }

  /**
   * Set by open from whether the path contains "tmpl2"; it is not updated by create.
   */
  private boolean isTemplate = false;

  public boolean isTemplate()
  {
    return isTemplate;
  }

  /**
   * Copies the template to newFile and opens the copy, then stamps it as a REPORT with the given
   * number. It stores the template's absolute path so openTemplate can later reach that template.
   * A failed copy or open returns false, and any report open beforehand has already been closed by
   * open.
   */
  public boolean newReport(File templateFile, File newFile, long report_number)
  {
    boolean result = false;
    try
    {
      FileUtils.copyFiles(templateFile, newFile);
    }
    catch (IOException ex)
    {
      Exceptions.printStackTrace(ex);
      return result;
    }
    if (open(newFile) == true)
    {
      // open already records this path; the assignment repeats it.
      this.current_path = newFile.getAbsolutePath();
      try
      {
        report.setType(Report.REPORT_TYPE.REPORT);
        report.setNumber(report_number);
        report.setTemplate(templateFile.getAbsolutePath());
        result = true;
      }
      catch (Exception ex)
      {
        Exceptions.printStackTrace(ex);
      }
    }

    return result;
  }

  /**
   * Matching is case-insensitive on the suffix only, for example "Site.RPT2.h2.db" gives REPORT
   * and "site.h2.db" gives UNDEFINED.
   */
  public static Report.REPORT_TYPE getReportFileType(String path)
  {
    Report.REPORT_TYPE result = Report.REPORT_TYPE.UNDEFINED;
    if (path.toLowerCase().endsWith(".part2.h2.db") == true)
      result = Report.REPORT_TYPE.PARTIAL_REPORT;
    else if (path.toLowerCase().endsWith(".tmpl2.h2.db") == true)
      result = Report.REPORT_TYPE.TEMPLATE;
    else if (path.toLowerCase().endsWith(".rpt2.h2.db") == true)
      result = Report.REPORT_TYPE.REPORT;
    return result;
  }

  /**
   * Closes the open report, copies sourceFile to a name built from future with the suffix for
   * newType, and opens that copy. Listeners get Opened from open and then Created. A new TEMPLATE
   * also has its values cleaned.
   */
  public boolean saveAs(File sourceFile, File future, Report.REPORT_TYPE newType)
  {
    boolean result = false;
    File dest;
    try
    {
      if (null != report)
      {
        close();
      }
      // Only the file name is lowercased, not the folders. For example "dir/My.Report.rpt2.h2.db"
      // becomes "dir/my.report.rpt2.h2.db", is cut to "dir/my" at its first dot, and saved as a
      // template becomes "dir/my.tmpl2.h2.db".
      String newPath = new File(future.getParentFile(), future.getName().toLowerCase()).getAbsolutePath();
      // Strip the extension from the file name only, not from the folders
      int index = newPath.indexOf('.', newPath.lastIndexOf(File.separatorChar) + 1);
      if (-1 != index)
      {
        newPath = newPath.substring(0, index);
      }
      String sourcePath = sourceFile.getAbsolutePath();
      // The database file on disk carries ".h2.db", so a source path given without it gets the
      // suffix before copying.
      if (!sourcePath.endsWith(".h2.db"))
      {
        sourceFile = new File(sourcePath + ".h2.db");
      }
      // UNDEFINED adds no type suffix, which yields a plain "name.h2.db" that getReportFileType
      // would report as UNDEFINED.
      switch (newType)
      {
        case TEMPLATE:
          newPath += ".tmpl2";
          break;
        case REPORT:
          newPath += ".rpt2";
          break;
        case PARTIAL_REPORT:
          newPath += ".part2";
          break;
      }
      newPath += ".h2.db";
      dest = new File(newPath);
      FileUtils.copyFiles(sourceFile, dest);
    }
    catch (IOException ex)
    {
      Exceptions.printStackTrace(ex);
      return result;
    }
    if (open(dest) == true)
    {
      this.current_path = dest.getAbsolutePath();
      try
      {
        report.setType(newType);
        if (Report.REPORT_TYPE.TEMPLATE == newType)
        {
          report.cleanValues();
        }
        fireReportEvent(ReportEventListener.ReportEvent.Created);
        result = true;
      }
      catch (Exception ex)
      {
        Exceptions.printStackTrace(ex);
      }
    }

    return result;
  }
  /**
   * Second connection, to the template the open report was made from; it is non-null only between
   * openTemplate and closeTemplate.
   */
  private Report template = null;

  /**
   * Returns false without touching template when no report is open; any failure to open leaves
   * template null.
   */
  private boolean openTemplate()
  {
    boolean result = false;
    try
    {
      if (report == null)
        return result;
      template = new Report();
      String path = report.getTemplate();
      template.open(path);
      return true;
    }
    catch (SQLException ex)
    {
      Exceptions.printStackTrace(ex);
    }
    catch (ClassNotFoundException ex)
    {
      Exceptions.printStackTrace(ex);
    }
    catch (Exception ex)
    {
      Exceptions.printStackTrace(ex);
    }
    template = null;
    return result;
  }

  private void closeTemplate()
  {
    if (template != null)
    {
      try
      {
        // template is cleared only after a successful close; if close throws, the field still
        // holds the report.
        template.close();
        template = null;
      }
      catch (Exception ex)
      {
        Exceptions.printStackTrace(ex);
      }

    }
  }

  Report getTemplate()
  {
    return template;
  }

  /**
   * Copies qc into the template database of the open report through a QuickComment bound to that
   * template. If openTemplate fails, template is null, the next line throws, and the catch returns
   * false.
   */
  public boolean addQuickCommentToTemplateItem(Report.QuickComment qc)
  {
    boolean result;
    try
    {
      openTemplate();
      Report.QuickComment qcNew = template.new QuickComment();
      qcNew.copyFrom(qc);
      closeTemplate();

      result = true;
    }
    catch (Exception ex)
    {
      Exceptions.printStackTrace(ex);
      result = false;
    }
    return result;

  }

  /**
   * Tests the whole absolute path, folders included, for any of the three package suffix words,
   * not just the file extension.
   */
  public static boolean isPackage(File file)
  {
    String sFilePath = file.getAbsolutePath();

    return sFilePath.contains("tmplz") || sFilePath.contains("partz") || sFilePath.contains("rptz");
  }

  /**
   * Returns true as soon as any entry of the package other than the .info file already exists as a
   * file under sDest. For example, an entry "site.tmpl2.h2.db" with an existing
   * "sDest/site.tmpl2.h2.db" returns true. A non-package or unreadable package returns false.
   */
  public static boolean isPackageInstalled(File file, String sDest)
  {
    boolean result = false;

    if (!isPackage(file))
      return result;

    FilePackage packageFile;
    try
    {
      packageFile = openPackage(file);
    }
    catch (IOException ex)
    {
      Exceptions.printStackTrace(ex);
      return result;
    }

    String[] fileNames = packageFile.getFileNames();
    for (String fileName : fileNames)
    {
      //
      // Don't really care about the .info file
      //
      if (fileName.toLowerCase().endsWith(".info"))
        continue;

      String outname = sDest + File.separator + fileName;
      File outFile = new File(outname);

      // The package is closed on this early return as well as after the loop, so both exits
      // release it.
      if (outFile.exists())
      {
        try
        {
          packageFile.close();
        }
        catch (IOException ex)
        {
          Exceptions.printStackTrace(ex);
        }
        return true;
      }

    }
    try
    {
      packageFile.close();
    }
    catch (IOException ex)
    {
      Exceptions.printStackTrace(ex);
    }
    return result;
  }

  /**
   * Reads the entry named by the package's "Info" property into memory and parses it as XML. It
   * returns null when there is no such property, when reading or parsing fails, or when the
   * package cannot be opened.
   */
  public static TemplateInfo getTemplateInfo(File file)
  {

    FilePackage packageFile;
    try
    {
      packageFile = openPackage(file);
    }
    catch (IOException ex)
    {
      Exceptions.printStackTrace(ex);
      return null;
    }


    TemplateInfo templateInfo = new TemplateInfo();

    String sInfo = packageFile.getProperty("Info");
    if (sInfo != null)
    {
      try
      {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        packageFile.getFile(sInfo, os);

        // Uses the platform default charset to turn the bytes into text.
        templateInfo.parseXML(os.toString());

        packageFile.close();
        return templateInfo;

      }
      catch (IOException ex)
      {
        Exceptions.printStackTrace(ex);
      }
      catch (ParserException ex)
      {
        Exceptions.printStackTrace(ex);
      }
    }

    try
    {
      packageFile.close();
    }
    catch (IOException ex)
    {
      Exceptions.printStackTrace(ex);
    }

    return null;
  }

  public static float getSupportedReporterVersion(File file)
  {
    TemplateInfo templateInfo = getTemplateInfo(file);
    // 0 stands for "no readable template info" rather than a real version.
    return templateInfo != null ? templateInfo.getReporterVersion() : 0;
  }

  public static float getSupportedMobileVersion(File file)
  {


    TemplateInfo templateInfo = getTemplateInfo(file);
    return templateInfo != null ? templateInfo.getMoblleVersion() : 0;
  }

  public static FilePackage openPackage(File file) throws IOException
  {
    FilePackage packageFile = new FilePackage();
    packageFile.open(file.getAbsolutePath());
    return packageFile;
  }

  /**
   * Extract the template database from the package
   *
   * @param file - The template package file
   *
   * @param destName - The destination to extract to
   *
   * @return The extracted file, or null on failure
   */
  public static File extractPackage(File file, String destName)
  {
    try
    {
      // Any info entry is written to destName too, but only the database file is returned.
      FilePackage packageFile = openPackage(file);
      if (packageFile != null)
      {
        String sProp = packageFile.getProperty("Info");
        if (sProp != null)
        {
          packageFile.getFile(sProp, destName);
        }
        // The lookup goes through two properties: the value of "name" is itself the key of the
        // property that holds the database entry's name.
        String sName = packageFile.getProperty("name");
        sProp = packageFile.getProperty(sName);
        File outFile = packageFile.getFile(sProp, destName);
        packageFile.close();

        return outFile;
      }
    }
    catch (IOException ex)
    {
      Exceptions.printStackTrace(ex);
    }
    return null;
  }

  /**
   * Package a file
   *
   * @param isInfo - An info stream or null
   *
   * @param fReportTemplate - A template (*.tmpl2.h2.db), partial report
   * (*.part2.h2.db) or report (*.rpt2.h2.db)
   *
   * @param sDestPackage - The folder to write the package file to
   *
   * @return The output package file
   */
  public static FilePackage packageFile(InputStream isInfo,
                                        File fReportTemplate, String sDestPackage)
  {
    String rptTypeStr = null;
    FilePackage fp = null;
    String sPackageType = null;
    String sPath = fReportTemplate.getAbsolutePath();
    if (sPath.contains("tmpl"))
    {
      fp = new FilePackage("Template", "2.0");
      sPackageType = ".tmplz";
      rptTypeStr = "Template";
    }
    else if (sPath.contains("part"))
    {
      fp = new FilePackage("Template", "2.0");
      sPackageType = ".tmplz";
      rptTypeStr = "Template";
    }
    else if (sPath.contains("rpt"))
    {
      fp = new FilePackage("Report", "2.0");
      sPackageType = ".rptz";
      rptTypeStr = "Report";
    }
    if (fp == null)
    {
      fp = null;
    }
    else
    {
      try
      {
        String sReportName = fReportTemplate.getName();
        // Everything from the first dot is dropped. For example "site.tmpl2.h2.db" becomes the
        // package "site.tmplz" and, with info, the entry "site.info".
        sReportName = sReportName.substring(0, sReportName.indexOf('.'));
        sReportName += sPackageType;

        fp.create(sDestPackage + File.separator + sReportName);

        if (isInfo != null)
        {
          String infoEntry = fReportTemplate.getName();
          infoEntry = infoEntry.substring(0, infoEntry.indexOf('.'));
          infoEntry += ".info";
          // The "Info" property names the info entry; getTemplateInfo and extractPackage find it
          // through this key.
          fp.setProperty("Info", infoEntry);
          fp.addFile(infoEntry, isInfo);
        }

        // Stores the database file name under "Template" or "Report", matching the package kind
        // chosen above.
        fp.setProperty(rptTypeStr, fReportTemplate.getName());
        fp.addFile(fReportTemplate);
        fp.close();
      }
      catch (IOException ex)
      {
        // Unlike the other helpers, this logs through printStackTrace directly and returns null on
        // failure.
        ex.printStackTrace();
        fp = null;
      }

    }

    return fp;

  }

  /**
   * Package a file
   *
   * @param reportDBFile - A report (*.rpt2.h2.db)
   *
   * @param packagePath - A full path to the package file including the package
   * name.
   *
   * @return A file package.
   */
  public static FilePackage packageReportFile(
          File reportDBFile, String packagePath)
  {
    FilePackage fp = new FilePackage("Report", "2.0");
    String sPackageType = ".rptz";
    String rptTypeStr = "Report";

    if (fp == null)
    {
      fp = null;
    }
    else
    {
      if (packagePath.endsWith(sPackageType) == false)
      {
        packagePath = FileUtils.removeExtension(packagePath);
        packagePath += sPackageType;
      }
      try
      {
        fp.create(packagePath);

        fp.setProperty(rptTypeStr, reportDBFile.getName());
        fp.addFile(reportDBFile);
        fp.close();
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        fp = null;
      }

    }

    return fp;

  }

  /**
   * Package a file
   *
   * @param isInfo - An info stream or null
   *
   * @param templateDBFile - A template (*.tmpl2.h2.db) or partial report
   * (*.part2.h2.db)
   *
   * @param packagePath - A full pathname to the package file
   *
   * @return The output package file
   */
  public static FilePackage packageTemplateFile(
          InputStream isInfo, File templateDBFile, String packagePath)
  {
    FilePackage fp;
    String sPackageType, rptTypeStr;
    try
    {
      fp = new FilePackage("Template", "2.0");
      sPackageType = ".tmplz";
      rptTypeStr = "Template";
      if (packagePath.endsWith(sPackageType) == false)
      {
        packagePath = FileUtils.removeExtension(packagePath);
        packagePath += sPackageType;
      }
      fp.create(packagePath);

      if (isInfo != null)
      {
        String infoEntry = templateDBFile.getName();
        infoEntry = infoEntry.substring(0, infoEntry.indexOf('.'));
        infoEntry += ".info";
        fp.setProperty("Info", infoEntry);
        fp.addFile(infoEntry, isInfo);
      }

      fp.setProperty(rptTypeStr, templateDBFile.getName());
      fp.addFile(templateDBFile);
      fp.close();
    }
    catch (IOException ex)
    {
      Exceptions.printStackTrace(ex);
      fp = null;
    }
    return fp;
  }

  /**
   * Closes any open report first, so a failed open leaves no report at all, not the previous one.
   * Success records the path and fires Opened. On failure, isTemplate keeps the value set here and
   * current_path keeps its old value.
   */
  public boolean open(File file)
  {
    try
    {
      if (null != report)
      {
        close();
      }
      String path = file.getAbsolutePath();
      isTemplate = path.contains("tmpl2");
      report = new Report();
      report.open(path);
      this.current_path = path;

      fireReportEvent(ReportEventListener.ReportEvent.Opened);
      return true;
    }
    catch (SQLException ex)
    {
    }
    catch (ClassNotFoundException ex)
    {
    }
    catch (Exception ex)
    {
    }
    //
    // Any failure leaves no report open.
    //
    report = null;
    return false;
  }

  /**
   * Receives the lifecycle events together with the shared report, which is null when Closed
   * fires.
   */
  public interface ReportEventListener extends EventListener
  {

    public enum ReportEvent
    {
      Opened, Closing, Closed, Saved, Created, Merged
    };

    void reportEvent(ReportEvent event, Report report);
  }

  /**
   * Absolute path of the open report, package-private; close clears it, and create sets it even
   * when creation fails.
   */
  String current_path = null;

  /**
   * Orders a report value against a merge value: 0 when both are null, 1 or -1 when only one is.
   * String, Boolean, Integer and UUID use their natural order, for example "a" against "b" gives a
   * negative number. Any other type returns 0 and so counts as equal. mergeObj is cast to
   * reportObj's class, so different classes throw ClassCastException.
   */
  public int comparePropertyObject(Object reportObj, Object mergeObj)
  {
    int result = 0;
    if (reportObj == null && mergeObj == null)
    {
      return result;
    }
    else if (reportObj != null && mergeObj == null)
    {
      result = 1;
    }
    else if (reportObj == null && mergeObj != null)
    {
      result = -1;
    }
    else if (reportObj instanceof String)
    {
      String s1 = (String) reportObj;
      result = s1.compareTo((String) mergeObj);
    }
    else if (reportObj instanceof Boolean)
    {
      Boolean b1 = (Boolean) reportObj;
      result = b1.compareTo((Boolean) mergeObj);
    }
    else if (reportObj instanceof Integer)
    {
      Integer i1 = (Integer) reportObj;
      result = i1.compareTo((Integer) mergeObj);
    }
    else if (reportObj instanceof UUID)
    {
      UUID u1 = (UUID) reportObj;
      result = u1.compareTo((UUID) mergeObj);
    }
    return result;
  }

  /**
   * mergeChange is given the part, property name, both values and the comparison result. It
   * returns the value to store in the report part, or null to keep the report's value.
   */
  public interface MergeReportConfictListener
  {

    public enum Progress
    {
      begin, progress, done
    };

    public Object mergeChange(Report.Report_part part, String sProperty,
                              Object reportObj, Object mergeObj, int nComparison);

    public void progress(Progress progress, String sSection);
  }

  /**
   * Walks only the merge part's properties, so a property present only in the report is never
   * offered. Each differing property is put to the listener, and a non-null answer is written. The
   * part is saved once, after the loop, and only if something changed.
   */
  public void comparePart(Report.Report_part reportPart, Report.Report_part mergePart,
          MergeReportConfictListener listener) throws Exception
  {
    boolean bDirty = false;
    //
    // More simple object set based compare!!
    //
    Set<Map.Entry<String, Object>> mergeProps = mergePart.entrySet();
    for (Iterator<Map.Entry<String, Object>> it = mergeProps.iterator();
            it.hasNext();)
    {
      Map.Entry<String, Object> prop = it.next();
      Object reportPropObj = reportPart.getObject(prop.getKey());
      int i = comparePropertyObject(reportPropObj, prop.getValue());
      if (i != 0)
      {
        Object mergeChange = listener.mergeChange(reportPart, prop.getKey(),
                                                  reportPropObj, prop.getValue(), i);
        if (mergeChange != null)
        {
          reportPart.putObject(prop.getKey(), mergeChange);
          bDirty = true;
        }
      }
    }

    if (bDirty == true)
      reportPart.save();

  }

  public void compareSection(Report.Section reportSection, Report.Section mergeSection,
          MergeReportConfictListener.Progress progress, MergeReportConfictListener listener) throws Exception
  {

    // Progress is reported before the section's contents, so the listener sees the section name
    // first.
    listener.progress(progress, reportSection.getName());

    reportSection.getType();
    mergeSection.getType();

    Report.Pages reportPages = reportSection.getPages();
    for (Report.Page reportPage : reportPages)
    {
      // Sidebar pages are left out of the merge; every other page is matched with the merge
      // section's page of the same type.
      if (reportPage.getType() == Report.PAGE_TYPE.SIDEBAR)
        continue;

      Report.Page mergePage = mergeSection.getPages().get(reportPage.getType());
      comparePart(reportPage, mergePage, listener);

    }


    // Order within a section: pages, then pictures, then subsections, recursively, then items, and
    // last the section's own properties.
    Report.Pictures reportPictures = reportSection.getPictures();
    Report.Pictures mergePictures = mergeSection.getPictures();

    //
    // Pictures are matched by UUID; a picture not yet in the report section is added.
    //
    for (Report.Picture mergePic : mergePictures)
    {
      boolean found = false;
      for (Iterator<Report.Picture> it1 = reportPictures.iterator();
              it1.hasNext();)
      {
        Report.Picture reportPic = it1.next();
        if (reportPic.getUUID().compareTo(mergePic.getUUID()) == 0)
        {
          comparePart(reportPic, mergePic, listener);
          found = true;
          break;
        }
      }
      if (found != true)
      {
        // New objects are built as inner objects of the open report, so they belong to its
        // database, and are filled by copying the merge object.
        Report.Picture newPicture = report.new Picture();
        newPicture.copyFrom(mergePic);
        reportPictures.add(newPicture);
      }
    }

    Report.Sections reportSubSections = reportSection.getSubSections();
    Report.Sections mergeSubSections = mergeSection.getSubSections();

    //
    // Work on the sections in the merge file.
    //
    for (Report.Section mergeSubSection : mergeSubSections)
    {
      boolean found = false;
      for (Iterator<Report.Section> it1 = reportSubSections.iterator();
              it1.hasNext();)
      {
        Report.Section reportSubSection = it1.next();
        if (reportSubSection.getUUID().compareTo(mergeSubSection.getUUID()) == 0)
        {
          //
          // Found it let's compare it!
          //
          compareSection(reportSubSection, mergeSubSection, progress,
                         listener);
          found = true;
          break;
        }
      }
      if (found != true)
      {
        //
        // Section isn't in the report let's add it to the report!
        //
        Report.Section newSection = report.new Section();
        newSection.copyFrom(mergeSubSection);
        reportSubSections.add(newSection);
      }
    }

    Report.Items reportItems = reportSection.getItems();
    Report.Items mergeItems = mergeSection.getItems();

    for (Report.Item mergeItem : mergeItems)
    {
      boolean found = false;
      for (Iterator<Report.Item> it1 = reportItems.iterator(); it1.hasNext();)
      {
        Report.Item reportItem = it1.next();
        if (reportItem.getUUID().compareTo(mergeItem.getUUID()) == 0)
        {
          //
          // Found it let's compare it!
          //
          compareItem(reportItem, mergeItem, listener);
          found = true;
          break;
        }
      }
      if (found != true)
      {
        //
        // Item isn't in the report let's add it to the report!
        //
        Report.Item newItem = report.new Item();
        newItem.copyFrom(mergeItem);
        reportItems.add(newItem);
      }
    }
    //
    // Compare the section itself.
    //
    comparePart(reportSection, mergeSection, listener);
  }

  /**
   * Merges pictures by UUID, then the item's comment, then the item's own properties, all through
   * the same listener.
   */
  public void compareItem(Report.Item reportItem, Report.Item mergeItem,
          MergeReportConfictListener listener) throws Exception
  {
    Report.Pictures reportPictures = reportItem.getPictures();
    Report.Pictures mergePictures = mergeItem.getPictures();

    //
    // Pictures are matched by UUID; a picture not yet in the report item is added.
    //
    for (Report.Picture mergePic : mergePictures)
    {
      boolean found = false;
      for (Iterator<Report.Picture> it1 = reportPictures.iterator();
              it1.hasNext();)
      {
        Report.Picture reportPic = it1.next();
        if (reportPic.getUUID().compareTo(mergePic.getUUID()) == 0)
        {
          comparePart(reportPic, mergePic, listener);
          found = true;
          break;
        }
      }
      if (found != true)
      {
        Report.Picture newPicture = report.new Picture();
        newPicture.copyFrom(mergePic);
        reportPictures.add(newPicture);
      }
    }

    Report.Comment reportComment = reportItem.getComment();
    Report.Comment mergeComment = mergeItem.getComment();

    compareComment(reportComment, mergeComment, listener);
    comparePart(reportItem, mergeItem, listener);

  }

  /**
   * Merges the comment's pictures by UUID the same way as sections and items, then the comment's
   * own properties.
   */
  public void compareComment(Report.Comment reportComment, Report.Comment mergeComment,
          MergeReportConfictListener listener) throws Exception
  {
    Report.Pictures reportPictures = reportComment.getPictures();
    Report.Pictures mergePictures = mergeComment.getPictures();
    for (Report.Picture mergePic : mergePictures)
    {
      boolean found = false;
      for (Iterator<Report.Picture> it1 = reportPictures.iterator();
              it1.hasNext();)
      {
        Report.Picture reportPic = it1.next();
        if (reportPic.getUUID().compareTo(mergePic.getUUID()) == 0)
        {
          //
          // Found it let's compare it!
          //
          comparePart(reportPic, mergePic, listener);
          found = true;
          break;
        }
      }
      if (found != true)
      {
        //
        // Picture isn't in the report let's add it!
        //
        Report.Picture newPicture = report.new Picture();
        newPicture.copyFrom(mergePic);
        reportPictures.add(newPicture);
      }
    }
    comparePart(reportComment, mergeComment, listener);
  }

  /**
   * Top-level sections are found in the open report by UUID. The first gets begin, the last gets
   * done and the rest progress; with one section i is 0, so begin wins. Sections added as new
   * report progress. A final done with an empty name always closes the run.
   */
  private void mergeSections(Report.Sections mergeSections,
          MergeReportConfictListener listener) throws Exception
  {
    for (int i = 0; i < mergeSections.size(); i++)
    {
      Report.Section mergeSection = mergeSections.get(i);
      UUID sectionUUID = mergeSection.getUUID();
      Report.Section reportSection = report.findSection(sectionUUID);
      if (reportSection != null)
      {


        MergeReportConfictListener.Progress progress;
        if (i == 0)
          progress = MergeReportConfictListener.Progress.begin;
        else if (i == mergeSections.size() - 1)
          progress = MergeReportConfictListener.Progress.done;
        else
          progress = MergeReportConfictListener.Progress.progress;

        compareSection(reportSection, mergeSection, progress, listener);
      }
      else
      {
        listener.progress(MergeReportConfictListener.Progress.progress, mergeSection.getName());
        // Add a new section
        reportSection = report.new Section();
        reportSection.copyFrom(mergeSection);
        report.getSections().add(reportSection);
      }
    }
    listener.progress(MergeReportConfictListener.Progress.done, "");
  }

  /**
   * Needs an open report, since it reads report straight away; with none, the exception is caught
   * and false returned. The merge file is always closed in the finally block. Merged fires on both
   * success and failure.
   */
  public boolean merge(File file, MergeReportConfictListener listener)
  {
    Report mergeReport = new Report();
    try
    {
      String path = file.getAbsolutePath();
      mergeReport.open(path);
      //
      // Handle the Report_Details object!
      //
      String reportInspector = report.getReport_Details().getInspector();
      String mergeInspector = mergeReport.getReport_Details().getInspector();
      // Inspector names are compared ignoring case, and the listener is always given 1 as the
      // comparison.
      if (reportInspector.equalsIgnoreCase(mergeInspector) == false)
      {
        Object mergeChange = listener.mergeChange(report.getReport_Details(),
                                                  "Inspector", reportInspector, mergeInspector, 1);
        if (mergeChange != null)
        {
          report.getReport_Details().setInspector((String) mergeChange);
          report.getReport_Details().save();
        }
      }

      Report.Sections mergeSections = mergeReport.getSections();
      mergeSections(mergeSections, listener);

      //
      // Fire the merged event out to anyone listening.
      //
      fireReportEvent(ReportEventListener.ReportEvent.Merged);
      return true;
    }
    catch (SQLException ex)
    {
      Exceptions.printStackTrace(ex);
    }
    catch (ClassNotFoundException ex)
    {
      Exceptions.printStackTrace(ex);
    }
    catch (Exception ex)
    {
      Exceptions.printStackTrace(ex);
    }
    finally
    {
      try
      {
        mergeReport.close();
      }
      catch (Exception ex)
      {
        Exceptions.printStackTrace(ex);
      }
    }
    fireReportEvent(ReportEventListener.ReportEvent.Merged);
    return false;
  }

  /**
   * Closes any open report; if close throws, nothing is created. The new database comes from
   * ReportFactory and is stamped with reportType. A failed setType is only logged, and Created
   * fires only when the factory returned a report.
   */
  public boolean create(Report.REPORT_TYPE reportType, File file)
  {
    boolean result = false;
    if (report != null)
    {
      try
      {
        close();
      }
      catch (Exception ex)
      {
        Exceptions.printStackTrace(ex);
        return result;
      }
    }
    report = null;
    ReportFactory reportFactory = new ReportFactory();
    report = reportFactory.create(file.getAbsolutePath());
    try
    {
      report.setType(reportType);
    }
    catch (Exception ex)
    {
      Exceptions.printStackTrace(ex);
    }
    this.current_path = file.getAbsolutePath();
    if (report != null)
    {
      fireReportEvent(ReportEventListener.ReportEvent.Created);
      result = true;
    }
    return result;
  }

  /**
   * Closing fires while the report is still set, so listeners can read it. Closed fires after it
   * is cleared, so they get null. If report.close throws, the report and path are kept and Closed
   * is not fired.
   */
  public void close()
  {
    if (report != null)
    {
      try
      {
        fireReportEvent(ReportEventListener.ReportEvent.Closing);
        report.close();
        report = null;
        current_path = null;
        fireReportEvent(ReportEventListener.ReportEvent.Closed);
      }
      catch (Exception ex)
      {
        Exceptions.printStackTrace(ex);
      }
    }
  }

  public Report getReport()
  {
    return report;
  }

  public String getCurrentPath()
  {
    return current_path;
  }
}
