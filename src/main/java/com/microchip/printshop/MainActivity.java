/*
 * Gates the screen on a valid license, then lets the user open a PDF or image, lay its pages out
 * on sheets, preview the result and print it either as a direct IPP job or through the Android
 * print service. A loaded SourceDoc and the current control values are combined by currentPlan
 * into a PagePlan, and the summary text, the preview and both print paths all read from that plan.
 * Discovered or hand-added printers go into a list kept parallel to the printer spinner. Selecting
 * a printer fetches its capabilities on a worker thread and rebuilds the keyword lists behind the
 * paper, sides, colour and orientation spinners. Worker threads hand their results back only by
 * posting to the main-looper handler. The updatingOptions flag is raised while code sets spinners
 * or page fields, so listeners skip the re-plan and re-render they would otherwise trigger.
 */
package com.microchip.printshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.microchip.printshop.ipp.IppClient;
import com.microchip.printshop.ipp.IppPrinter;
import com.microchip.printshop.ipp.JobSettings;
import com.microchip.printshop.ipp.MediaSizes;
import com.microchip.printshop.ipp.PrinterCaps;
import com.microchip.printshop.license.License;
import com.microchip.printshop.license.LicenseStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Main print screen: pick the source file, preview the job as sheets or pages,
 * adjust the settings, select a printer (found by discovery or added by hand)
 * and print directly over IPP or through the system print dialog.
 */
public class MainActivity extends Activity {

    /**
     * Request code that onActivityResult matches to recognise the result of the document picker
     * opened by pickFile.
     */
    private static final int REQ_PICK = 1001;
    /**
     * Pixel width of every preview bitmap. Sheet previews derive their height from the paper's
     * aspect ratio, and page previews pass this width to SourceDoc.renderPage.
     */
    private static final int PREVIEW_W = 1200;

    // --- spinner value tables (user-facing labels are translatable; values stable) ---
    private static final int[] NUP_VALUES = {1, 2, 4, 6, 9};
    /**
     * The order matters twice: a keyword's index here selects its label in R.array.sides_names,
     * and applyCaps offers the supported sides in this order.
     */
    private static final String[] SIDES_KEYS =
            {"one-sided", "two-sided-long-edge", "two-sided-short-edge"};
    /**
     * Fixes the order in which supported colour modes are offered. rebuildColorSpinner takes
     * resource labels only for the first two entries.
     */
    private static final String[] COLOR_KEYS = {"color", "monochrome", "auto"};
    private static final int[] ORIENT_VALUES = {3, 4}; // IPP orientation-requested

    // --- views ---
    private LinearLayout cardPreview, rowPaper, rowSides, rowOrient, rowColor;
    private TextView fileNameView, fileInfoView, summaryView, copiesValue;
    private TextView tabSheet, tabPage, previewLabel, printerInfo, jobStatus;
    private TextView btnPrev, btnNext, btnMinus, btnPlus;
    private TextView btnRescan, btnAddPrinter, btnSystemPrint;
    private ProgressBar progress, previewProgress;
    private ImageView previewImage;
    private Spinner spPrinter, spPaper, spNup, spSides, spOrient, spColor;
    private Button btnPick, btnPrint;
    private EditText fromPage, toPage;
    private TextView licensedTo;

    // --- state ---
    private SharedPreferences prefs;
    /**
     * Every result from a discovery, capability, preview or print thread is posted through this
     * main-looper handler, so views and state fields are only touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One client shared by the capability query, job submission and job-state polling threads.
     */
    private final IppClient ipp = new IppClient();
    /**
     * Indexed in step with the printer spinner: spinner position N is printers.get(N).
     * selectedPrinter and selectPrinter depend on that.
     */
    private final List<IppPrinter> printers = new ArrayList<>();
    /**
     * Replaced with a fresh empty adapter on each discovery run. Both addPrinter and the
     * add-printer dialog append display names to it in the same order as the printers list.
     */
    private ArrayAdapter<String> printerAdapter;

    /**
     * Owned by this activity: closed when a newly loaded document replaces it and in onDestroy.
     */
    private SourceDoc doc;
    private String fileName = "";
    /**
     * Zero until a document loads. currentPlan then forces the range to 1..1.
     */
    private int pageCount = 0;
    /**
     * Kept between 1 and 99 by the minus/plus buttons and restored from prefs with a floor of 1.
     */
    private int copies = 1;
    private boolean sheetMode = true;
    /**
     * Zero-based index into the sheets or pages of the current mode. clampPreviewIndex keeps it
     * below previewCount after option changes.
     */
    private int previewIndex = 0;
    /**
     * Bumped by each preview request. A finished render is shown only if its token still matches,
     * so a slow older render cannot overwrite a newer one.
     */
    private int previewToken = 0;
    /**
     * Set while a direct IPP job is being built, sent or polled. A second press of Print is
     * ignored until the worker's finally block clears it.
     */
    private boolean printing = false;
    // re-entrancy guard: when we populate a spinner programmatically we must
    // not re-trigger page-plan refresh / preview re-render.
    private boolean updatingOptions = false;

    /**
     * Preview bitmaps keyed by mode, index, layout and sheet size, with a 24 MiB budget
     * (25,165,824 bytes). A 1200×1697 ARGB_8888 A4 sheet takes 8,145,600 bytes, so three such
     * previews fit before the least recently used is evicted.
     */
    private final LruCache<String, Bitmap> previewCache =
            new LruCache<String, Bitmap>(24 * 1024 * 1024) {
                // Measures entries in bytes so that the constructor's limit is a byte budget
                // rather than an entry count.
                @Override
                protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
            };

    // live capability lists keyed to spinner position
    private final List<String> mediaKeywords = new ArrayList<>();
    /**
     * Like mediaKeywords, each of these lists holds the IPP value for the matching spinner row.
     * The *Keyword()/orientationValue getters turn a selected position back into a value through
     * them.
     */
    private final List<String> sidesKeywords = new ArrayList<>();
    private final List<String> colorKeywords = new ArrayList<>();
    private final List<Integer> orientValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Saved job options (media, sides, color, orientation, nup, copies) live in this private
        // preferences file and are written back by savePrefs.
        prefs = getSharedPreferences("microchip", MODE_PRIVATE);

        // Gate on a valid license before showing anything; otherwise go to activation.
        LicenseStore.Status st = new LicenseStore(this).status();
        // Without a valid license the activity hands over to activation and finishes, so Back does
        // not return to an unlicensed print screen. Nothing else is bound or started.
        if (!st.valid) {
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            return;
        }

        bindViews();
        showLicense(st);
        // The saved copy count is clamped to at least 1 before any label or plan uses it.
        copies = Math.max(1, prefs.getInt("copies", 1));
        applyDefaultOptions();
        wireListeners();
        updateCopiesLabel();
        updateSummary();
        styleTabs();

        // Discovery runs only on a fresh start. On recreation from saved state no scan is started
        // here; the rescan button can start one.
        if (savedInstanceState == null) startDiscovery();
        // Loads a document when the launching intent was a share or view action.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest share/view request
        // rather than the launch one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Stops the network scan and releases the open document before the activity goes away.
        if (discovery != null) discovery.stop();
        if (doc != null) doc.close();
        doc = null;
        super.onDestroy();
    }

    // ---------- view wiring ----------

    private void bindViews() {
        licensedTo = findViewById(R.id.licensedTo);
        fileNameView = findViewById(R.id.fileName);
        fileInfoView = findViewById(R.id.fileInfo);
        previewLabel = findViewById(R.id.previewLabel);
        summaryView = findViewById(R.id.summary);
        copiesValue = findViewById(R.id.copiesValue);
        tabSheet = findViewById(R.id.tabSheet);
        tabPage = findViewById(R.id.tabPage);
        printerInfo = findViewById(R.id.printerInfo);
        jobStatus = findViewById(R.id.jobStatus);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        btnMinus = findViewById(R.id.btnMinus);
        btnPlus = findViewById(R.id.btnPlus);
        btnRescan = findViewById(R.id.btnRescan);
        btnAddPrinter = findViewById(R.id.btnAddPrinter);
        btnSystemPrint = findViewById(R.id.btnSystemPrint);
        progress = findViewById(R.id.progress);
        previewProgress = findViewById(R.id.previewProgress);
        previewImage = findViewById(R.id.previewImage);
        spPrinter = findViewById(R.id.spPrinter);
        spPaper = findViewById(R.id.spPaper);
        spNup = findViewById(R.id.spNup);
        spSides = findViewById(R.id.spSides);
        spOrient = findViewById(R.id.spOrient);
        spColor = findViewById(R.id.spColor);
        fromPage = findViewById(R.id.fromPage);
        toPage = findViewById(R.id.toPage);
        btnPick = findViewById(R.id.btnPick);
        btnPrint = findViewById(R.id.btnPrint);
        cardPreview = findViewById(R.id.cardPreview);
        rowPaper = findViewById(R.id.rowPaper);
        rowSides = findViewById(R.id.rowSides);
        rowOrient = findViewById(R.id.rowOrient);
        rowColor = findViewById(R.id.rowColor);
    }

    /** Show who the seat is licensed to + a warning when renewal is due. */
    private void showLicense(LicenseStore.Status st) {
        // Nothing to show when the layout has no licensedTo view.
        if (licensedTo == null) return;
        if (st.customer == null || st.customer.trim().isEmpty()) {
            licensedTo.setVisibility(View.GONE);
            return;
        }
        String text = getString(R.string.licensed_to, st.customer);
        // The renewal warning is appended once 14 or fewer days remain. For example, daysLeft 10
        // adds the formatted expiry day after the customer line, while daysLeft 30 shows only the
        // customer.
        if (st.daysLeft <= 14) {
            text += " · " + getString(R.string.license_soon,
                    License.formatDay(st.expiryDay));
        }
        licensedTo.setText(text);
        licensedTo.setVisibility(View.VISIBLE);
    }

    private void openAdmin() {
        AdminGate.open(this);
    }

    private void applyDefaultOptions() {
        // defaults from prefs / safe generics; replaced once a printer answers
        mediaKeywords.clear();
        // Generic paper list used until a printer's capabilities replace it in applyCaps.
        mediaKeywords.add("iso_a4_210x297mm");
        mediaKeywords.add("iso_a5_148x210mm");
        mediaKeywords.add("iso_a3_297x420mm");
        mediaKeywords.add("na_letter_8.5x11in");
        // A saved keyword that is not in the list leaves the spinner on its first entry, A4.
        rebuildPaperSpinner(prefs.getString("media", "iso_a4_210x297mm"));

        sidesKeywords.clear();
        for (String s : SIDES_KEYS) sidesKeywords.add(s);
        rebuildSidesSpinner(prefs.getString("sides", "one-sided"));

        colorKeywords.clear();
        colorKeywords.add("color");
        colorKeywords.add("monochrome");
        // Only color and monochrome are offered before a printer answers. "auto" appears only when
        // a printer reports it.
        rebuildColorSpinner(prefs.getString("color", "color"));

        orientValues.clear();
        orientValues.add(3);
        orientValues.add(4);
        // 3 is the portrait value; rebuildOrientSpinner and sheetPoints treat 4 as landscape.
        rebuildOrientSpinner(prefs.getInt("orientation", 3));

        // nup spinner labels come from resources — choose the saved value
        List<String> nupLabels = new ArrayList<>();
        for (String s : getResources().getStringArray(R.array.nup_names)) nupLabels.add(s);
        // The saved value is a spinner position, not a count. A default of 2 selects the third
        // label (4-up), and a corrupt saved 7 is clamped to 4 (9-up).
        int nupIdx = Math.min(NUP_VALUES.length - 1, Math.max(0, prefs.getInt("nup", 2)));
        fillSpinner(spNup, nupLabels, nupIdx);
    }

    private void wireListeners() {
        AdminGate.attach(this,
                R.id.logoImage);

        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickFile(); }
        });
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { printDirect(); }
        });
        btnSystemPrint.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { printWithSystemDialog(); }
        });

        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each change to copies re-plans, re-renders and saves, just like a spinner
                // change.
                if (copies > 1) { copies--; updateCopiesLabel(); onOptionsChanged(); }
            }
        });
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (copies < 99) { copies++; updateCopiesLabel(); onOptionsChanged(); }
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { stepPreview(-1); }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { stepPreview(+1); }
        });
        tabSheet.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setSheetMode(true); }
        });
        tabPage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setSheetMode(false); }
        });

        btnRescan.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startDiscovery(); }
        });
        btnAddPrinter.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showAddPrinterDialog(); }
        });

        // A single listener serves all option spinners. It skips callbacks while updatingOptions
        // is set, so rebuilding a spinner in code does not trigger a refresh per step.
        AdapterView.OnItemSelectedListener opts = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (!updatingOptions) onOptionsChanged();
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        };
        spPaper.setOnItemSelectedListener(opts);
        spNup.setOnItemSelectedListener(opts);
        spSides.setOnItemSelectedListener(opts);
        spOrient.setOnItemSelectedListener(opts);
        spColor.setOnItemSelectedListener(opts);
        // The printer spinner queries capabilities instead of re-planning. applyCaps triggers the
        // re-plan once the answer arrives.
        spPrinter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (!updatingOptions) selectPrinter(pos);
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });

        // Both range fields share one watcher, so every keystroke re-plans and re-renders the
        // preview.
        fromPage.addTextChangedListener(pageWatcher);
        toPage.addTextChangedListener(pageWatcher);
    }

    /**
     * Only afterTextChanged is used. Programmatic setText calls in loadDocument run under
     * updatingOptions and are ignored here.
     */
    private final TextWatcher pageWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
        @Override public void afterTextChanged(Editable s) {
            if (!updatingOptions) onOptionsChanged();
        }
    };

    /**
     * Replaces the spinner's adapter with a fresh one. An index outside the label range leaves the
     * adapter's default selection, the first row.
     */
    private void fillSpinner(Spinner sp, List<String> labels, int selectIndex) {
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, R.layout.spinner_item, labels);
        ad.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sp.setAdapter(ad);
        if (selectIndex >= 0 && selectIndex < labels.size()) sp.setSelection(selectIndex);
    }

    /**
     * Builds labels from MediaSizes in keyword order and selects the row whose keyword equals
     * preferKeyword. If no row matches, the first row is selected.
     */
    private void rebuildPaperSpinner(String preferKeyword) {
        List<String> labels = new ArrayList<>();
        int idx = 0;
        for (int i = 0; i < mediaKeywords.size(); i++) {
            labels.add(MediaSizes.of(mediaKeywords.get(i)).label);
            if (mediaKeywords.get(i).equals(preferKeyword)) idx = i;
        }
        // Keeps the spinner non-empty when the keyword list is empty. mediaKeyword then falls back
        // to A4 for the same case.
        if (labels.isEmpty()) { labels.add(MediaSizes.of("iso_a4_210x297mm").label); idx = 0; }
        fillSpinner(spPaper, labels, idx);
    }

    private void rebuildSidesSpinner(String preferKeyword) {
        String[] names = getResources().getStringArray(R.array.sides_names);
        List<String> labels = new ArrayList<>();
        int idx = 0;
        for (int i = 0; i < sidesKeywords.size(); i++) {
            String k = sidesKeywords.get(i);
            int ki = indexOf(SIDES_KEYS, k);
            // Labels come from the resource array slot matching the keyword's index in SIDES_KEYS.
            // A keyword outside that table, or beyond the array, shows as the raw keyword.
            labels.add(ki >= 0 && ki < names.length ? names[ki] : k);
            if (k.equals(preferKeyword)) idx = i;
        }
        fillSpinner(spSides, labels, idx);
    }

    private void rebuildColorSpinner(String preferKeyword) {
        String[] names = getResources().getStringArray(R.array.color_names);
        List<String> labels = new ArrayList<>();
        int idx = 0;
        for (int i = 0; i < colorKeywords.size(); i++) {
            String k = colorKeywords.get(i);
            // "color" and "monochrome" take the first two entries of R.array.color_names. Any
            // other keyword, which after COLOR_KEYS filtering can only be "auto", gets a fixed
            // literal label.
            String lbl;
            if ("color".equals(k)) lbl = names[0];
            else if ("monochrome".equals(k)) lbl = names[1];
            else lbl = "تلقائي";
            labels.add(lbl);
            if (k.equals(preferKeyword)) idx = i;
        }
        fillSpinner(spColor, labels, idx);
    }

    private void rebuildOrientSpinner(int preferValue) {
        String[] names = getResources().getStringArray(R.array.orient_names);
        List<String> labels = new ArrayList<>();
        int idx = 0;
        for (int i = 0; i < orientValues.size(); i++) {
            int v = orientValues.get(i);
            // Value 4 gets the second orientation label and every other value the first.
            labels.add(v == 4 ? names[1] : names[0]);
            if (v == preferValue) idx = i;
        }
        fillSpinner(spOrient, labels, idx);
    }

    /**
     * Linear search returning the first matching position, or -1 when v is absent.
     */
    private static int indexOf(String[] arr, String v) {
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i;
        return -1;
    }

    // ---------- discovery ----------

    private PrinterDiscovery discovery;

    /**
     * Resets the printer list and spinner before scanning. The spinner stays hidden until
     * addPrinter shows it, and hand-added printers are also dropped by this reset.
     */
    private void startDiscovery() {
        printers.clear();
        printerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, new ArrayList<String>());
        printerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spPrinter.setAdapter(printerAdapter);
        spPrinter.setVisibility(View.GONE);
        printerInfo.setText(R.string.printer_searching);

        // Only one scan runs at a time: the previous one is stopped before being replaced.
        if (discovery != null) discovery.stop();
        discovery = new PrinterDiscovery();
        discovery.start(this, new PrinterDiscovery.Listener() {
            @Override public void onPrinter(final IppPrinter p) {
                // Discovery callbacks may come from another thread, so each printer is added on
                // the UI thread.
                ui.post(new Runnable() { @Override public void run() { addPrinter(p); } });
            }
            @Override public void onError(String reason) {
                ui.post(new Runnable() {
                    @Override public void run() { printerInfo.setText(R.string.discovery_failed); }
                });
            }
        });
        // Seven seconds after starting, the status switches to "none found" if no printer has been
        // added. A printer that arrives later still gets added normally.
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                if (printers.isEmpty()) printerInfo.setText(R.string.printer_none);
            }
        }, 7000);
    }

    /**
     * Printers are deduplicated by URI, so repeated announcements of one printer add only one row.
     */
    private void addPrinter(IppPrinter p) {
        for (IppPrinter e : printers) if (e.uri.equals(p.uri)) return;
        printers.add(p);
        if (printerAdapter != null) printerAdapter.add(p.displayName);
        spPrinter.setVisibility(View.VISIBLE);
        // The first printer found is selected automatically. Its capability query is started
        // directly, since the guarded selection does not reach the spinner listener.
        if (printers.size() == 1) {
            updatingOptions = true;
            spPrinter.setSelection(0);
            updatingOptions = false;
            selectPrinter(0);
        }
    }

    /**
     * Returns null when nothing is selected or when the spinner position has no matching entry in
     * printers.
     */
    private IppPrinter selectedPrinter() {
        int pos = spPrinter.getSelectedItemPosition();
        if (pos < 0 || pos >= printers.size()) return null;
        return printers.get(pos);
    }

    /** Query live capabilities and re-populate the settings dropdowns. */
    private void selectPrinter(int pos) {
        // Ignores positions that do not map into printers.
        if (pos < 0 || pos >= printers.size()) return;
        final IppPrinter p = printers.get(pos);
        printerInfo.setText(p.uri);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The blocking IPP query runs off the UI thread. Caps are stored on the
                    // printer before applyCaps is posted, and printDirect later refuses a printer
                    // whose caps are still null.
                    final PrinterCaps caps = ipp.getPrinterAttributes(p);
                    p.caps = caps;
                    ui.post(new Runnable() {
                        @Override public void run() { applyCaps(p, caps); }
                    });
                } catch (final Throwable t) {
                    // A failed query only updates the status line, leaving the previous option
                    // lists in place.
                    ui.post(new Runnable() {
                        @Override public void run() {
                            printerInfo.setText(getString(R.string.caps_failed, describe(t)));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Replaces every option list with what the printer reports and rebuilds the spinners under
     * updatingOptions. A single onOptionsChanged then runs after the finally block, so the preview
     * refreshes once rather than once per spinner.
     */
    private void applyCaps(IppPrinter p, PrinterCaps caps) {
        updatingOptions = true;
        try {
            String name = (caps.name != null && !caps.name.isEmpty()) ? caps.name : p.displayName;
            String make = (caps.makeModel != null && !caps.makeModel.isEmpty()) ? caps.makeModel : "";
            String line = name + (make.isEmpty() ? "" : " — " + make);
            printerInfo.setText(line + " · " + caps.describeState());

            // paper
            List<String> media = new ArrayList<>();
            // Drops duplicate media keywords while keeping the printer's order. An empty report
            // falls back to A4.
            for (String s : caps.mediaSupported) if (!media.contains(s)) media.add(s);
            if (media.isEmpty()) media.add("iso_a4_210x297mm");
            mediaKeywords.clear();
            mediaKeywords.addAll(media);
            // A media choice saved earlier wins over the printer default. If it is missing from
            // this printer's list, the first row is selected.
            String prefer = prefs.getString("media", caps.mediaDefault);
            rebuildPaperSpinner(prefer.isEmpty() ? media.get(0) : prefer);
            rowPaper.setVisibility(View.VISIBLE);

            // duplex
            List<String> sides = new ArrayList<>();
            // Only sides values the app knows are kept, in SIDES_KEYS order. A printer reporting
            // none still gets one-sided.
            for (String s : SIDES_KEYS) if (caps.sidesSupported.contains(s)) sides.add(s);
            if (sides.isEmpty()) sides.add("one-sided");
            sidesKeywords.clear();
            sidesKeywords.addAll(sides);
            rebuildSidesSpinner(prefs.getString("sides", caps.sidesDefault));
            rowSides.setVisibility(View.VISIBLE);

            // colour
            List<String> colors = new ArrayList<>();
            // Supported colour modes are filtered through COLOR_KEYS, and an empty result becomes
            // colour only.
            for (String c : COLOR_KEYS) if (caps.colorModesSupported.contains(c)) colors.add(c);
            if (colors.isEmpty()) colors.add("color");
            colorKeywords.clear();
            colorKeywords.addAll(colors);
            rebuildColorSpinner(prefs.getString("color", caps.colorModeDefault));
            rowColor.setVisibility(View.VISIBLE);

            // orientation
            orientValues.clear();
            // Portrait is always offered, and landscape is added only when the capabilities allow
            // it.
            orientValues.add(3);
            if (caps.supportsLandscape()) orientValues.add(4);
            rebuildOrientSpinner(prefs.getInt("orientation", 3));
            rowOrient.setVisibility(View.VISIBLE);

            // Flags up front a printer that cannot take the PDF this app sends. printDirect
            // performs the same check.
            if (!caps.supportsPdf()) {
                jobStatus.setText(R.string.no_pdf);
            } else {
                jobStatus.setText("");
            }
        } finally {
            updatingOptions = false;
        }
        onOptionsChanged();
    }

    private void showAddPrinterDialog() {
        // simple two-field dialog: host/IP + path
        LinearLayout box = new LinearLayout(this);
        // A vertical box holds the host field above the path field, with a 20dp side inset.
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        box.setPadding(pad, dp(8), pad, 0);
        final EditText host = new EditText(this);
        host.setHint(R.string.add_printer_hint);
        host.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText path = new EditText(this);
        path.setHint(R.string.add_printer_path);
        // The path field is prefilled with /ipp/print. buildPrinterUri also uses it when the field
        // is left empty.
        path.setText("/ipp/print");
        box.addView(host);
        box.addView(path);

        new AlertDialog.Builder(this)
                .setTitle(R.string.add_printer_title)
                .setView(box)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        String h = host.getText().toString().trim();
                        String p = path.getText().toString().trim();
                        // An empty host is rejected with a toast, and no printer is added.
                        if (h.isEmpty()) {
                            Toast.makeText(MainActivity.this, R.string.add_printer_bad, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String uri = buildPrinterUri(h, p);
                        // The host string doubles as the display name. The URI is built by
                        // buildPrinterUri from the host and path fields.
                        IppPrinter np = new IppPrinter(h, uri, false);
                        for (IppPrinter e : printers) if (e.uri.equals(np.uri)) return;
                        printers.add(np);
                        if (printerAdapter != null) printerAdapter.add(np.displayName);
                        spPrinter.setVisibility(View.VISIBLE);
                        int pos = printers.size() - 1;
                        // Selection happens under the guard, and the capability query is started
                        // explicitly, in the same way addPrinter handles its first printer.
                        updatingOptions = true;
                        spPrinter.setSelection(pos);
                        updatingOptions = false;
                        selectPrinter(pos);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private String buildPrinterUri(String host, String path) {
        String pth = path == null ? "" : path.trim();
        if (pth.isEmpty()) pth = "/ipp/print";
        if (!pth.startsWith("/")) pth = "/" + pth;
        if (host.startsWith("http://") || host.startsWith("https://")) {
            // user pasted a full URL
            int slash = host.indexOf('/', host.indexOf("://") + 3);
            return (slash > 0 ? host.substring(0, slash) : host) + pth;
        }
        if (host.indexOf(':') >= 0) return "http://" + host + pth;
        // Otherwise plain http on 631, the standard IPP port.
        return "http://" + host + ":631" + pth;
    }

    // ---------- file picking ----------

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        Uri u = null;
        String action = intent.getAction();
        // A shared file arrives as the EXTRA_STREAM extra, while a view request carries it as the
        // intent data. Other actions load nothing.
        if (Intent.ACTION_SEND.equals(action)) {
            u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            u = intent.getData();
        }
        if (u != null) loadDocument(u);
    }

    /**
     * Opens the document picker for any openable type, then narrows the choice to PDFs and images
     * through EXTRA_MIME_TYPES.
     */
    private void pickFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/*"});
        try {
            startActivityForResult(i, REQ_PICK);
        } catch (Throwable t) {
            // Shown when no activity can handle the picker intent.
            Toast.makeText(this, R.string.error_open, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Loads the document only for this request code, an OK result and a non-null URI. A
        // cancelled pick changes nothing.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            loadDocument(data.getData());
        }
    }

    /**
     * Shows a loading state, then opens the document and reads its display name on a worker
     * thread. The UI-thread post either reports the error or swaps in the new document and resets
     * range, preview and cache.
     */
    private void loadDocument(final Uri uri) {
        progress.setVisibility(View.VISIBLE);
        fileNameView.setText(R.string.loading);
        fileInfoView.setText("");
        new Thread(new Runnable() {
            @Override public void run() {
                // The display name is looked up even if opening then fails; it is used only on
                // success.
                final String name = SourceDoc.displayName(getContentResolver(), uri);
                SourceDoc d = null;
                String err = null;
                try {
                    d = SourceDoc.open(MainActivity.this, uri);
                } catch (Throwable t) {
                    err = describe(t);
                }
                final SourceDoc opened = d;
                final String fail = err;
                ui.post(new Runnable() {
                    @Override public void run() {
                        progress.setVisibility(View.GONE);
                        // If opening fails, the error is shown, and the previously loaded
                        // document, page count and range remain in place.
                        if (opened == null) {
                            fileNameView.setText(R.string.no_file);
                            fileInfoView.setText(getString(R.string.error_open) + " " + fail);
                            return;
                        }
                        // The old document is closed only once the new one opened successfully.
                        if (doc != null) doc.close();
                        doc = opened;
                        fileName = name != null ? name : "";
                        pageCount = opened.pageCount();
                        fileNameView.setText(fileName.isEmpty() ? getString(R.string.app_name) : fileName);
                        fileInfoView.setText(getString(R.string.pages_count, pageCount));
                        cardPreview.setVisibility(View.VISIBLE);
                        // defaults for a fresh file
                        previewIndex = 0;
                        previewCache.evictAll();
                        // Range fields and the n-up spinner are reset under the guard. The
                        // explicit summary, tab and preview calls below then replace the
                        // listener-driven refresh. For example, a 12-page file gets range 1 to 12.
                        updatingOptions = true;
                        fromPage.setText("1");
                        toPage.setText(String.valueOf(Math.max(1, pageCount)));
                        // A one-page file is switched to 1-up.
                        if (pageCount == 1) spNup.setSelection(0); // a single page → 1-up
                        updatingOptions = false;
                        updateSummary();
                        styleTabs();
                        requestPreview();
                    }
                });
            }
        }).start();
    }

    // ---------- page plan ----------

    private int nupValue() {
        // Maps the n-up spinner position through NUP_VALUES {1, 2, 4, 6, 9}. No selection (-1) is
        // treated as position 2, which is 4-up, and out-of-range positions are clamped to the
        // ends.
        int pos = spNup.getSelectedItemPosition();
        if (pos < 0) pos = 2;
        pos = Math.min(NUP_VALUES.length - 1, Math.max(0, pos));
        return NUP_VALUES[pos];
    }

    /**
     * An empty list gives A4, and an invalid position falls back to the first keyword.
     * sidesKeyword, colorKeyword and orientationValue follow the same pattern with their own
     * defaults.
     */
    private String mediaKeyword() {
        int pos = spPaper.getSelectedItemPosition();
        if (mediaKeywords.isEmpty()) return "iso_a4_210x297mm";
        if (pos < 0 || pos >= mediaKeywords.size()) pos = 0;
        return mediaKeywords.get(pos);
    }

    private String sidesKeyword() {
        int pos = spSides.getSelectedItemPosition();
        if (sidesKeywords.isEmpty()) return "one-sided";
        if (pos < 0 || pos >= sidesKeywords.size()) pos = 0;
        return sidesKeywords.get(pos);
    }

    private String colorKeyword() {
        int pos = spColor.getSelectedItemPosition();
        if (colorKeywords.isEmpty()) return "color";
        if (pos < 0 || pos >= colorKeywords.size()) pos = 0;
        return colorKeywords.get(pos);
    }

    private int orientationValue() {
        int pos = spOrient.getSelectedItemPosition();
        if (orientValues.isEmpty()) return 3;
        if (pos < 0 || pos >= orientValues.size()) pos = 0;
        return orientValues.get(pos);
    }

    /** The sheet point size for the chosen paper + orientation. */
    private float[] sheetPoints() {
        // Converts millimetres to PostScript points (1/72 inch). A4 gives 210 / 25.4 × 72 ≈ 595.3
        // by 297 / 25.4 × 72 ≈ 841.9. A size without valid dimensions falls back to 595 × 842.
        MediaSizes.Size size = MediaSizes.of(mediaKeyword());
        float w = size.widthMm > 0 ? (size.widthMm / 25.4f * 72f) : 595f;
        float h = size.heightMm > 0 ? (size.heightMm / 25.4f * 72f) : 842f;
        if (w <= 1 || h <= 1) { w = 595f; h = 842f; }
        // Landscape swaps width and height, so A4 becomes about 842 × 595 points.
        if (orientationValue() == 4) return new float[]{h, w};
        return new float[]{w, h};
    }

    /**
     * Returns the parsed integer, or the fallback when the field is blank or not a number.
     */
    private int intOf(EditText e, int fallback) {
        try {
            String s = e.getText().toString().trim();
            if (s.isEmpty()) return fallback;
            return Integer.parseInt(s);
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Clamps both ends into 1..pageCount and raises "to" when it is below "from". With 10 pages,
     * fields "0" and "25" give 1 to 10, and "7" and "3" give 7 to 7. Without a document the range
     * is always 1 to 1.
     */
    private PagePlan currentPlan() {
        int from = intOf(fromPage, 1);
        int to = intOf(toPage, Math.max(1, pageCount));
        if (pageCount > 0) {
            from = Math.max(1, Math.min(pageCount, from));
            to = Math.max(1, Math.min(pageCount, to));
            if (to < from) to = from;
        } else { from = 1; to = 1; }
        return new PagePlan(from, to, nupValue(), Math.max(1, copies));
    }

    // ---------- page plan → preview / summary ----------

    private void onOptionsChanged() {
        // Order matters: the index is clamped against the new plan before the preview is
        // requested, so the render never targets a slot that no longer exists.
        updateSummary();
        clampPreviewIndex();
        requestPreview();
        savePrefs();
    }

    private void updateSummary() {
        if (doc == null) { summaryView.setText(""); return; }
        PagePlan plan = currentPlan();
        int total = plan.totalSheets();
        // A plan of one sheet or fewer gets the single-sheet text. Larger plans show sheets per
        // copy, copies and the total.
        if (total <= 1) {
            summaryView.setText(R.string.summary_one);
        } else {
            summaryView.setText(getString(R.string.summary,
                    plan.sheetsPerCopy(), plan.copies, total));
        }
    }

    private void updateCopiesLabel() {
        copiesValue.setText(String.valueOf(copies));
    }

    private void savePrefs() {
        // Keywords and values are saved rather than positions, so a choice survives a printer with
        // different lists. n-up is the exception: it is saved as a position, with -1 stored as 0.
        prefs.edit()
                .putString("media", mediaKeyword())
                .putString("sides", sidesKeyword())
                .putString("color", colorKeyword())
                .putInt("orientation", orientationValue())
                .putInt("nup", Math.max(0, spNup.getSelectedItemPosition()))
                .putInt("copies", copies)
                .apply();
    }

    // ---------- preview ----------

    /** Number of preview slots for the current mode. */
    private int previewCount() {
        // Sheet mode counts the planned output sheets and page mode counts the selected source
        // pages, so the same index can mean different things in each mode.
        if (doc == null) return 0;
        PagePlan plan = currentPlan();
        return sheetMode ? plan.totalSheets() : plan.selectedPages();
    }

    private void clampPreviewIndex() {
        int count = previewCount();
        // Pulls an index past the end back to the last slot. For example, count 3 with index 5
        // gives 2, and count 0 gives 0.
        if (previewIndex >= count) previewIndex = Math.max(0, count - 1);
        if (previewIndex < 0) previewIndex = 0;
    }

    private void setSheetMode(boolean sheet) {
        // Reselecting the active tab returns early, keeping the current index. A real switch
        // restarts at the first slot, because indexes differ between the modes.
        if (sheetMode == sheet) return;
        sheetMode = sheet;
        previewIndex = 0;
        styleTabs();
        requestPreview();
    }

    /**
     * The active tab gets the primary background with white text, and the other gets the ghost
     * background with brand-blue text. Both stay bold.
     */
    private void styleTabs() {
        int blue = getResources().getColor(R.color.brand_blue);
        if (sheetMode) {
            tabSheet.setBackgroundResource(R.drawable.bg_button_primary);
            tabSheet.setTextColor(Color.WHITE);
            tabPage.setBackgroundResource(R.drawable.bg_button_ghost);
            tabPage.setTextColor(blue);
        } else {
            tabPage.setBackgroundResource(R.drawable.bg_button_primary);
            tabPage.setTextColor(Color.WHITE);
            tabSheet.setBackgroundResource(R.drawable.bg_button_ghost);
            tabSheet.setTextColor(blue);
        }
        tabSheet.setTypeface(null, Typeface.BOLD);
        tabPage.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Moves that would leave 0..count-1 are ignored rather than wrapped.
     */
    private void stepPreview(int delta) {
        int count = previewCount();
        int next = previewIndex + delta;
        if (next < 0 || next >= count) return;
        previewIndex = next;
        requestPreview();
    }

    private void updatePreviewControls() {
        int count = previewCount();
        if (count <= 0) { previewLabel.setText(""); return; }
        if (sheetMode) {
            previewLabel.setText(getString(R.string.sheet_of, previewIndex + 1, count));
        } else {
            previewLabel.setText(getString(R.string.page_of, previewIndex + 1, count));
        }
        // The arrows are dimmed to 40% at either end but stay clickable; stepPreview ignores those
        // presses.
        btnPrev.setAlpha(previewIndex > 0 ? 1f : 0.4f);
        btnNext.setAlpha(previewIndex < count - 1 ? 1f : 0.4f);
    }

    /** Render the current preview slot off the UI thread (LRU-cached). */
    private void requestPreview() {
        // Plan, mode, index and sheet size are captured on the UI thread, so the worker renders a
        // consistent snapshot even if options change meanwhile.
        final SourceDoc d = doc;
        if (d == null) { updatePreviewControls(); return; }
        final int token = ++previewToken;
        final PagePlan plan = currentPlan();
        final boolean sheet = sheetMode;
        final int index = previewIndex;
        final float[] pt = sheetPoints();
        // The key covers every input that changes the picture, for example "s|0|4|1|10|595x842"
        // for the first 4-up sheet of pages 1 to 10 on A4 portrait. Colour, sides and copies are
        // not part of it.
        final String key = (sheet ? "s" : "p") + "|" + index + "|" + plan.nup + "|"
                + plan.fromPage + "|" + plan.toPage + "|"
                + Math.round(pt[0]) + "x" + Math.round(pt[1]);

        // A cache hit is shown immediately without starting a thread. The token was bumped above,
        // so an older render still running is dropped when it finishes.
        Bitmap cached = previewCache.get(key);
        if (cached != null) {
            previewImage.setImageBitmap(cached);
            previewProgress.setVisibility(View.GONE);
            updatePreviewControls();
            return;
        }
        previewProgress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override public void run() {
                Bitmap bmp = null;
                try {
                    if (sheet) {
                        float pw = pt[0], ph = pt[1];
                        int outW = PREVIEW_W;
                        // The height keeps the sheet's aspect ratio. For A4 portrait, 1200 × 841.9
                        // / 595.3 rounds to 1697 pixels.
                        int outH = Math.max(1, Math.round(outW * ph / pw));
                        bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
                        bmp.eraseColor(Color.WHITE);
                        Canvas canvas = new Canvas(bmp);
                        float scale = outW / pw;
                        canvas.scale(scale, scale);
                        SheetRenderer.drawSheet(canvas, pw, ph, index, plan, d,
                                scale * 72f * 1.3f, false);
                    } else {
                        // Page mode maps the slot to a zero-based source page. With range 5 to 9,
                        // slot 0 renders page index 4.
                        int pageIndex = plan.fromPage - 1 + index;
                        bmp = d.renderPage(pageIndex, PREVIEW_W, false);
                    }
                } catch (Throwable t) {
                }

                // A render that throws leaves the result null. Nothing is cached then, and the
                // previous image stays on screen.
                final Bitmap result = bmp;
                ui.post(new Runnable() {
                    @Override public void run() {
                        // A superseded result is also left out of the cache, so only the newest
                        // request's bitmap is stored.
                        if (token != previewToken) return; // superseded by a newer request
                        previewProgress.setVisibility(View.GONE);
                        if (result != null) {
                            previewCache.put(key, result);
                            previewImage.setImageBitmap(result);
                        }
                        updatePreviewControls();
                    }
                });
            }
        }).start();
    }

    // ---------- direct print over IPP ----------

    private void printDirect() {
        if (doc == null) {
            Toast.makeText(this, R.string.toast_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        final IppPrinter printer = selectedPrinter();
        if (printer == null) {
            Toast.makeText(this, R.string.no_printer, Toast.LENGTH_SHORT).show();
            return;
        }
        if (printer.caps == null) {
            Toast.makeText(this, R.string.no_printer, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!printer.caps.supportsPdf()) {
            jobStatus.setText(R.string.no_pdf);
            return;
        }
        // Checked after the validation toasts, so a press during an active job does nothing at
        // all.
        if (printing) return;

        // Job settings and sheet size are read from the controls now, so edits made while the job
        // is sent do not affect it.
        final PagePlan plan = currentPlan();
        final JobSettings settings = new JobSettings();
        settings.jobName = fileName.isEmpty() ? "microchip" : fileName;
        // The sheets PDF already holds every copy, so the printer is asked for one.
        settings.copies = 1;
        settings.sides = sidesKeyword();
        settings.media = mediaKeyword();
        settings.colorMode = colorKeyword();
        settings.orientation = orientationValue();
        final float[] pt = sheetPoints();
        final SourceDoc source = doc;

        // The button is disabled and the flag is set before the thread starts. The finally block
        // posts both back, whether the job succeeds or fails.
        printing = true;
        btnPrint.setEnabled(false);
        jobStatus.setText(R.string.preparing);

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // 1) compose the whole job as sheet PDF pages
                    byte[] pdf = SheetPdf.build(plan, source, pt[0], pt[1], SheetRenderer.PRINT_DPI);
                    ui.post(new Runnable() {
                        @Override public void run() { jobStatus.setText(R.string.sending); }
                    });
                    // 2) submit the job; its PDF already carries all the copies
                    final int jobId = ipp.printJob(printer, settings, pdf);
                    ui.post(new Runnable() {
                        @Override public void run() {
                            jobStatus.setText(getString(R.string.job_sent, jobId));
                        }
                    });
                    // 3) poll the job state until it ends (completed, canceled, aborted)
                    for (int i = 0; i < 40; i++) {
                        // Polls every 1.5 seconds for at most 40 rounds, which is about one
                        // minute. After that polling stops, and the last state reported stays on
                        // screen.
                        Thread.sleep(1500);
                        final int state = ipp.jobState(printer, jobId);
                        ui.post(new Runnable() {
                            @Override public void run() { updateJobState(state); }
                        });
                        // Stops polling once the printer reports completed, canceled or aborted.
                        if (state == 9
                                || state == 7
                                || state == 8) break;
                    }
                } catch (final Throwable t) {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            jobStatus.setText(getString(R.string.job_failed, describe(t)));
                        }
                    });
                } finally {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            printing = false;
                            btnPrint.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    // IPP job-state values: 5 processing, 7 canceled, 8 aborted, 9 completed
    private void updateJobState(int state) {
        // Any other state, such as pending or held, leaves the current status text unchanged.
        switch (state) {
            case 5: jobStatus.setText(R.string.job_processing); break;
            case 9: jobStatus.setText(R.string.job_done); break;
            case 7: jobStatus.setText(R.string.job_canceled); break;
            case 8: jobStatus.setText(R.string.job_aborted); break;
            default: break;
        }
    }

    // ---------- system print dialog fallback ----------

    private void printWithSystemDialog() {
        if (doc == null) {
            Toast.makeText(this, R.string.toast_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a print service the call returns silently.
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        if (pm == null) return;

        MediaSizes.Size size = MediaSizes.of(mediaKeyword());
        // PrintAttributes.MediaSize takes thousandths of an inch
        int wMils = Math.round(size.widthMm / 25.4f * 1000f);
        int hMils = Math.round(size.heightMm / 25.4f * 1000f);
        // Sizes without valid dimensions fall back to 8268 × 11693 mils, the A4 result of 210 /
        // 25.4 × 1000 and 297 / 25.4 × 1000.
        if (wMils <= 0 || hMils <= 0) {
            wMils = 8268; hMils = 11693;
        }
        PrintAttributes.MediaSize pms =
                new PrintAttributes.MediaSize(size.keyword, size.label, wMils, hMils);
        // Orientation value 4 turns the media size landscape, and every other value keeps it
        // portrait.
        pms = orientationValue() == 4 ? pms.asLandscape() : pms.asPortrait();

        // Only "monochrome" maps to monochrome. "color" and "auto" both request colour.
        PrintAttributes.Builder b = new PrintAttributes.Builder()
                .setMediaSize(pms)
                .setColorMode("monochrome".equals(colorKeyword())
                        ? PrintAttributes.COLOR_MODE_MONOCHROME : PrintAttributes.COLOR_MODE_COLOR);
        // Sides keywords map onto the print framework's duplex modes, and anything else becomes
        // one-sided.
        String sides = sidesKeyword();
        int duplex = PrintAttributes.DUPLEX_MODE_NONE;
        if ("two-sided-long-edge".equals(sides)) duplex = PrintAttributes.DUPLEX_MODE_LONG_EDGE;
        else if ("two-sided-short-edge".equals(sides)) duplex = PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
        b.setDuplexMode(duplex);

        String name = fileName.isEmpty() ? "microchip" : fileName;
        // The adapter receives the open document and a plan snapshot taken now; the print service
        // then drives it through its own dialog.
        pm.print(name, new PrintJobAdapter(doc, currentPlan()), b.build());
    }

    // ---------- helpers ----------

    private String describe(Throwable t) {
        // IPP failures get the status code appended in hex, so a status of 1025 appears as
        // "(0x401)".
        if (t instanceof IppClient.IppFailure) {
            IppClient.IppFailure f = (IppClient.IppFailure) t;
            return f.getMessage() + " (0x" + Integer.toHexString(f.statusCode) + ")";
        }
        // Falls back to the exception's class name when there is no message text.
        String m = t.getMessage();
        return (m == null || m.isEmpty()) ? t.getClass().getSimpleName() : m;
    }

    /**
     * Converts dp to pixels with the display density. For example, 20dp at density 2.0 gives 40
     * pixels.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
