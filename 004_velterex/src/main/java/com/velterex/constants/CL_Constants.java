package com.velterex.constants;

import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Every field here is implicitly public, static and final, and a class that implements this
 * interface can use them without qualification.
 */
public interface CL_Constants {
	
	/** The version. */
	public static final String VERSION = "2026.7.1";
	
	/** The software. */
	public static final String SOFTWARE = "Acme Tools JAnalyzer v" + VERSION;
	
	/** The font arial plain 11. */
	public static final Font FONT_ARIAL_PLAIN_11 = new Font("Arial Unicode MS", Font.PLAIN, 11);

	/** The font arial plain 12. */
	public static final Font FONT_ARIAL_PLAIN_12 = new Font("Arial Unicode MS", Font.PLAIN, 12);

	/** The font arial plain 14. */
	public static final Font FONT_ARIAL_PLAIN_14 = new Font("Arial Unicode MS", Font.PLAIN, 14);

	/** The font arial plain 16. */
	public static final Font FONT_ARIAL_PLAIN_16 = new Font("Arial Unicode MS", Font.PLAIN, 16);	

	/** The font arial bold 11. */
	public static final Font FONT_ARIAL_BOLD_11 = new Font("Arial Unicode MS", Font.BOLD, 11);

	/** The font arial bold 12. */
	public static final Font FONT_ARIAL_BOLD_12 = new Font("Arial Unicode MS", Font.BOLD, 12);

	/** The font arial bold 14. */
	public static final Font FONT_ARIAL_BOLD_14 = new Font("Arial Unicode MS", Font.BOLD, 14);

	/** The font arial bold 16. */
	public static final Font FONT_ARIAL_BOLD_16 = new Font("Arial Unicode MS", Font.BOLD, 16);	

	/** The font arial bold 18. */
	public static final Font FONT_ARIAL_BOLD_18 = new Font("Arial Unicode MS", Font.BOLD, 18);	

	/** The font arial bold 20. */
	public static final Font FONT_ARIAL_BOLD_20 = new Font("Arial Unicode MS", Font.BOLD, 20);	

	/** The font arial bold 24. */
	public static final Font FONT_ARIAL_BOLD_24 = new Font("Arial Unicode MS", Font.BOLD, 24);	

	/** The font courier plain 12. */
	public static final Font FONT_COURIER_PLAIN_12 = new Font("Courier", Font.PLAIN, 12);
	
	/** The date formathh mm. */
	public static final DateFormat DATEFORMATHHmm = new SimpleDateFormat("HH:mm");
	
	/** The date formathh mmss. */
	public static final DateFormat DATEFORMATHHmmss = new SimpleDateFormat("HH:mm:ss");

	/** The date formatyyyy. */
	public static final DateFormat DATEFORMATyyyy = new SimpleDateFormat("yyyy");
	
	/** The date formatmmyyyy. */
	public static final DateFormat DATEFORMATMMyyyy = new SimpleDateFormat("MMyyyy");
	
	/** The date formatyyyy mm dd. */
	public static final DateFormat DATEFORMATyyyyMMdd = new SimpleDateFormat("yyyyMMdd");
	
	/** The date formatyyyyddmm. */
	public static final DateFormat DATEFORMATyyyyddMM = new SimpleDateFormat("yyyyddMM");
	
	/** The date formatmm ddyyyy. */
	public static final DateFormat DATEFORMATMMddyyyy = new SimpleDateFormat("MM/dd/yyyy");
	
	/** The date formatdd mmyyyy. */
	public static final DateFormat DATEFORMATddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
	
	/** The date formatmm ddyyyy hh mm. */
	public static final DateFormat DATEFORMATMMddyyyyHHmm = new SimpleDateFormat("MM/dd/yyyy HH:mm");
	
	/** The date formatdd mmyyyy hh mm. */
	public static final DateFormat DATEFORMATddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/** Formatage d'heure MM/dd/yyyy HH:mm:ss. */
	public static final DateFormat DATEFORMATMMddyyyyHHmmss = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	/** Formatage d'heure dd/MM/yyyy HH:mm:ss. */
	public static final DateFormat DATEFORMATddMMyyyyHHmmss = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/** Formatage d'heure yyyyMMddHHmm. */
	public static final DateFormat DATEFORMATyyyyMMddHHmm = new SimpleDateFormat("yyyyMMddHHmm");

	/** Formatage d'heure yyyyddMMHHmm. */
	public static final DateFormat DATEFORMATyyyyddMMHHmm = new SimpleDateFormat("yyyyddMMHHmm");
	
	/** Formatage d'heure yyyyMMddHHmmss. */
	public static final DateFormat DATEFORMATyyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");

	/** Formatage d'heure yyyyddMMHHmmss. */
	public static final DateFormat DATEFORMATyyyyddMMHHmmss = new SimpleDateFormat("yyyyddMMHHmmss");

}
