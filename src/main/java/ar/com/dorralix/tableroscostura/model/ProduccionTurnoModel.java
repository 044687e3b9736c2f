/*
 * Tracks one shift's hourly production for a sewing board and writes it to a daily Excel workbook.
 * A caller feeds `newImage` pairs of old and new register snapshots. The event code in the
 * `rDatoListo` register drives a small state machine that opens a shift, splits it into hour and
 * recess records in `registro`, and closes it. Each handled event acknowledges the code by writing
 * 0 back to the board. When automatic save is on, the event also triggers `guardarPlanilla`, which
 * rewrites this shift's columns in the board's sheet and its row in a shared "Totales" sheet.
 */
package ar.com.dorralix.tableroscostura.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javafx.beans.value.ObservableBooleanValue;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProduccionTurnoModel {

	final private static Logger logger = LoggerFactory.getLogger(ProduccionTurnoModel.class);
	/**
	 * Each shift occupies six columns of the board sheet: five data columns and one spare. Shift n
	 * starts at column (n-1)*6, so shift 2 uses columns G through K.
	 */
	private final static int COLUMNAS_POR_TABLERO = 6;
	/**
	 * The totals sheet uses seven columns per shift: six data columns and one spare. Shift 2
	 * starts at column index 7.
	 */
	private final static int COLUMNAS_POR_TABLERO_EN_TOTAL = COLUMNAS_POR_TABLERO + 1;

	/**
	 * These four fields are register indices read from the snapshot. `rIniT` gives the start time
	 * when the shift opens on event 1. `rIniRec` gives the recess start. `rFinRec` gives the
	 * recess end. `rFinT` gives the end time on events 1 and 5.
	 */
	private int rIniT;
	private int rIniRec;
	private int rFinRec;
	private int rFinT;
	private TableroModel tableroModel;
	private File directorioPlanillas;
	private ObservableBooleanValue automaticSave;
	/**
	 * Set when the shift becomes active and never cleared. It picks the workbook file name, so a
	 * shift keeps writing to the file of the day it started.
	 */
	private Calendar dia = null;
	/**
	 * True between the snapshot that matches `nroTurno` and the closing event or shift-number
	 * change. It decides whether `newImage` updates records or waits for a start.
	 */
	private boolean activo;
	private int nroTurno;

	public ProduccionTurnoModel(TableroModel tableroModel, int nroTurno, int rIniT, int rIniRec, int rFinRec, int rFinT) {
		this.tableroModel = tableroModel;
		this.nroTurno = nroTurno;
		this.rIniT = rIniT;
		this.rIniRec = rIniRec;
		this.rFinRec = rFinRec;
		this.rFinT = rFinT;
		activo = false;
	}

	/**
	 * One row of the board sheet. Times are decoded from BCD registers, and a time that fails to
	 * decode becomes 00:00.
	 */
	public static class ProduccionRecord {
		public LocalTime inicio;
		public LocalTime fin;
		public Integer objetivo;
		public Integer produccion;
	}

	/**
	 * Records in time order. The last element is normally the same object as `actual`, so updating
	 * `actual` in place changes the stored row.
	 */
	private List<ProduccionRecord> registro = new ArrayList<>();
	private ProduccionRecord actual;

	private Integer objetivoTurno = 0;
	private Integer produccionTurno = 0;
	private boolean stopping = false;

	/**
	 * Synchronized so that snapshot handling and the saver thread never touch `registro` or
	 * `actual` at the same time. When the shift is active, a zero event code refreshes the open
	 * record. A nonzero code that differs from the previous snapshot is treated as a one-off event
	 * and is cleared on the board. A repeated nonzero code is ignored.
	 */
	public synchronized void newImage(int[] oldimage, int oldversion, int[] newimage, int newversion) {
		if (activo) { // ya inició el turno
			boolean guardar = false;
			if (newimage[TableroModel.rDatoListo] == 0) { /* solo actualizó la información */
				// With no event pending, only the open record and the shift totals are refreshed.
				// No record is added and nothing is saved.
				actual.objetivo = newimage[TableroModel.rTempObjHs];
				actual.produccion = newimage[TableroModel.rProduccionHs];
				// Actualizo la hora de fin
				try {
					actual.fin = HoraModel.fromBCD(newimage[TableroModel.rTime]);
				} catch (Exception e) {
					actual.fin = LocalTime.of(0, 0);
				}
				produccionTurno = newimage[TableroModel.rProduccionTurno];
				objetivoTurno = newimage[TableroModel.rObjetivoAcuTurno];
				// Logs only on the first idle snapshot after an event, meaning the acknowledgement
				// written below has taken effect.
				if (oldimage[TableroModel.rDatoListo] != 0) {
					logger.debug("TABLERO {} ACTUALIZANDO ACTUAL. TURNO {}. REGMOD TURNO {}", tableroModel.numero.get(),
							nroTurno, newimage[TableroModel.rTurnoAct]);
				}

			} else if (newimage[TableroModel.rDatoListo] != oldimage[TableroModel.rDatoListo]) {
				// The write of 0 acknowledges the event, so the next snapshot normally shows code
				// 0 and the same event is not handled twice.
				guardar = true;
				tableroModel.writeRegister(TableroModel.rDatoListo, 0); /* tiene que tener NODATAî */

				switch (newimage[TableroModel.rDatoListo]) {
				case 1: /* iniciando turno, lo debe hacer sin problemas el if anterior */
					logger.debug("TABLERO {} INICIA OTRO TURNO. CIERRO TURNO {}. REGMOD TURNO {}",
							tableroModel.numero.get(), nroTurno, newimage[TableroModel.rTurnoAct]);
					try {
						// A new shift is starting. The open record is closed with the stored shift
						// end time and the previous-hour counters, and the totals are taken from
						// the previous-shift registers.
						actual.fin = HoraModel.fromBCD(newimage[rFinT]);
					} catch (Exception e) {
						actual.fin = LocalTime.of(0, 0);
					}
					actual.objetivo = newimage[TableroModel.rTempObjetivoHsAnt];
					actual.produccion = newimage[TableroModel.rProduccionHsAnt];
					produccionTurno = newimage[TableroModel.rProduccionTurnoAnt];
					objetivoTurno = newimage[TableroModel.rObjAcuTurnoAnt];
					activo = false;
					break;

				case 2: /* Inicia nueva Hora */
					logger.debug("TABLERO {} CAMBIA HORA. TURNO {}. REGMOD TURNO {}", tableroModel.numero.get(),
							nroTurno, newimage[TableroModel.rTurnoAct]);
					// En la hora anterior esta la hora de inicio , pero los minutos no son validos
					try {
						// Masking with 0xFF00 clears the low byte. Both the closing time of the
						// old record and the start of the new one therefore keep only the upper
						// byte of the clock.
						actual.fin = HoraModel.fromBCD((newimage[TableroModel.rTime] & 0xFF00));
					} catch (Exception e) {
						actual.fin = LocalTime.of(0, 0);
					}
					actual.objetivo = newimage[TableroModel.rTempObjetivoHsAnt];
					actual.produccion = newimage[TableroModel.rProduccionHsAnt];
					produccionTurno = newimage[TableroModel.rProduccionTurno];
					objetivoTurno = newimage[TableroModel.rObjetivoAcuTurno];

					// A fresh record is appended. `actual` now points at it, and the closed record
					// stays in `registro` unchanged.
					actual = new ProduccionRecord();
					try {
						actual.inicio = HoraModel.fromBCD(newimage[TableroModel.rTime] & 0xFF00);
					} catch (Exception e) {
						actual.inicio = LocalTime.of(0, 0);
					}

					try {
						actual.fin = HoraModel.fromBCD(newimage[TableroModel.rTime]);
					} catch (Exception e) {
						actual.fin = LocalTime.of(0, 0);
					}
					actual.objetivo = newimage[TableroModel.rObjetivoHs];
					actual.produccion = newimage[TableroModel.rProduccionHs];

					registro.add(actual);

					break;
				case 3: /* inicia recreo */
					logger.debug("TABLERO {} INICIO RECREO. TURNO {}. REGMOD TURNO {}", tableroModel.numero.get(),
							nroTurno, newimage[TableroModel.rTurnoAct]);
					// Completo los datos anteriores
					try {
						// The hour in progress is closed at the recess start. The new record then
						// represents the recess and runs from the recess start to now.
						actual.fin = HoraModel.fromBCD(newimage[rIniRec]);
					} catch (Exception e) {
						actual.fin = LocalTime.of(0, 0);
					}
					actual.objetivo = newimage[TableroModel.rTempObjetivoHsAnt];
					actual.produccion = newimage[TableroModel.rProduccionHsAnt];
					produccionTurno = newimage[TableroModel.rProduccionTurno];
					objetivoTurno = newimage[TableroModel.rObjetivoAcuTurno];

					actual = new ProduccionRecord();
					try {
						actual.inicio = HoraModel.fromBCD(newimage[rIniRec]);
					} catch (Exception e) {
						actual.inicio = LocalTime.of(0, 0);
					}
					try {
						actual.fin = HoraModel.fromBCD(newimage[TableroModel.rTime]);
					} catch (Exception e) {
						actual.fin = LocalTime.of(0, 0);
					}
					actual.objetivo = newimage[TableroModel.rObjetivoHs];
					actual.produccion = newimage[TableroModel.rProduccionHs];

					registro.add(actual);
					break;
				case 4: /* Fin recreo */
					logger.debug("TABLERO {} FIN RECREO. TURNO {}. REGMOD TURNO {}", tableroModel.numero.get(), nroTurno,
							newimage[TableroModel.rTurnoAct]);

					// Comienza una nueva hora.
					try {
						// No record is added here. The record opened at recess start is reused, so
						// its start moves to the recess end and it becomes the next working hour.
						actual.inicio = HoraModel.fromBCD(newimage[rFinRec]);
					} catch (Exception e) {
						actual.inicio = LocalTime.of(0, 0);
					}
					try {
						actual.fin = HoraModel.fromBCD(newimage[TableroModel.rTime]);
					} catch (Exception e) {
						actual.fin = LocalTime.of(0, 0);
					}
					actual.objetivo = newimage[TableroModel.rTempObjetivoHsAnt];
					actual.produccion = newimage[TableroModel.rProduccionHsAnt];
					produccionTurno = newimage[TableroModel.rProduccionTurno];
					objetivoTurno = newimage[TableroModel.rObjetivoAcuTurno];
					break;
				case 5: /* fin turno */
					logger.debug("TABLERO {} FIN TURNO. TURNO {}. REGMOD TURNO {}", tableroModel.numero.get(), nroTurno,
							newimage[TableroModel.rTurnoAct]);
					// Completo los datos anteriores
					try {
						actual.fin = HoraModel.fromBCD(newimage[rFinT]);
					} catch (Exception e) {
						actual.fin = LocalTime.of(0, 0);
					}
					actual.objetivo = newimage[TableroModel.rTempObjetivoHsAnt];
					actual.produccion = newimage[TableroModel.rProduccionHsAnt];
					// At the end of the shift, the totals come from the previous-shift registers.
					// This suggests the board has already rolled its current totals over when it
					// raises code 5.
					produccionTurno = newimage[TableroModel.rProduccionTurnoAnt];
					objetivoTurno = newimage[TableroModel.rObjAcuTurnoAnt];
					activo = false;
					break;
				}
			}
			/* si es otro turno sale */
			if (newimage[TableroModel.rTurnoAct] != nroTurno) {
				logger.debug("TABLERO {} CAMBIA NROTURNO. CIERRO TURNO{}. REGMOD TURNO {}", tableroModel.numero.get(),
						nroTurno, newimage[TableroModel.rTurnoAct]);
				activo = false;
			}

			// `guardar` is set only by a changed event code, so plain data refreshes never touch
			// the file.
			if (guardar && automaticSave.get()) {
				// Saving runs on the board's executor, off the caller's thread, only while automatic
				// save is on, and holds off the next snapshot until it ends. Failures are only logged.
				tableroModel.getExecutor().submit(() -> {
					try {
						guardarPlanilla();
					} catch (Exception e) {
						logger.error("IO when writing spread sheet", e);
					}
				});
			}
		} else {

			// The start condition is the board's current shift number. A pending event code at
			// this moment only adjusts the start time of the first record.
			if ((!activo) && (newimage[TableroModel.rTurnoAct] == nroTurno)) {
				logger.debug("TABLERO {} INICIO TURNO{}. NRO EVENTO {}", tableroModel.numero.get(), nroTurno,
						newimage[TableroModel.rDatoListo]);
				actual = new ProduccionRecord();
				actual.objetivo = newimage[TableroModel.rTempObjHs];
				actual.produccion = newimage[TableroModel.rProduccionHs];
				try {
					actual.fin = HoraModel.fromBCD(newimage[TableroModel.rTime]);
				} catch (Exception e) {
					actual.fin = LocalTime.of(0, 0);
				}
				try {
					// The default start is the current clock. The switch below overrides it with
					// the time matching the pending event, for example `rIniT` for event 1.
					actual.inicio = HoraModel.fromBCD(newimage[TableroModel.rTime]);
				} catch (Exception e) {
					actual.inicio = LocalTime.of(0, 0);
				}

				if (newimage[TableroModel.rDatoListo] != 0) {
					tableroModel.writeRegister(TableroModel.rDatoListo, 0);
					switch (newimage[TableroModel.rDatoListo]) {
					case 1:
						try {
							actual.inicio = HoraModel.fromBCD(newimage[rIniT]);
						} catch (Exception e) {
							actual.inicio = LocalTime.of(0, 0);
						}
						break;
					case 2:
						try {
							actual.inicio = HoraModel.fromBCD(newimage[TableroModel.rTime] & 0xFF00);
						} catch (Exception e) {
							actual.inicio = LocalTime.of(0, 0);
						}
						break;
					case 3:
						try {
							actual.inicio = HoraModel.fromBCD(newimage[rFinRec]);
						} catch (Exception e) {
							actual.inicio = LocalTime.of(0, 0);
						}
						break;
					case 4:
						try {
							actual.inicio = HoraModel.fromBCD(newimage[rFinRec]);
						} catch (Exception e) {
							actual.inicio = LocalTime.of(0, 0);
						}
						break;
					}
				}

				produccionTurno = newimage[TableroModel.rProduccionTurno];
				objetivoTurno = newimage[TableroModel.rObjetivoAcuTurno];

				// Records from an earlier run of the same shift number are dropped, so each
				// activation starts a new list.
				registro.clear();
				registro.add(actual);

				activo = true;
				dia = new GregorianCalendar();

			}
		}
	}

	/**
	 * Synchronized on the model so that `registro` cannot change while rows are written. Before
	 * the first shift start, `dia` is null and nothing is written.
	 */
	private synchronized void guardarPlanilla() throws IOException {

		if (dia == null) {
			return;
		}

		// Calendar.MONTH empieza en 0
		String nombreArchivo = String.format("PRODUCCION-%d-%02d-%02d.xls", dia.get(Calendar.YEAR),
				dia.get(Calendar.MONTH) + 1, dia.get(Calendar.DAY_OF_MONTH));
		File archivo = new File(directorioPlanillas, nombreArchivo);
		// Locking the directory object serializes models that share the same `File` instance. They
		// may all write into the same daily file.
		synchronized (directorioPlanillas) {
			HSSFWorkbook workbook;
			if (archivo.exists()) {
				workbook = new HSSFWorkbook(new FileInputStream(archivo));
			} else {
				workbook = new HSSFWorkbook();
				CellStyle percentageStyle = workbook.createCellStyle();
				percentageStyle.setDataFormat(workbook.createDataFormat().getFormat("0.00%"));
			}
			CellStyle percentageStyle = null;
			
			int indexStyle = 0;
			// Style 0 and onward are scanned for the first style whose format is "0.00%". In a new
			// workbook, this finds the style created just above. In an existing file, it reuses
			// the one saved earlier.
			percentageStyle = workbook.getCellStyleAt(indexStyle);
			while (percentageStyle != null) {
				String estiloString = percentageStyle.getDataFormatString(); // "0.00%"
				if ("0.00%".equals(estiloString))
				{
					break;
				}
				indexStyle = indexStyle + 1;
				percentageStyle = workbook.getCellStyleAt(indexStyle);
			}
			
			String nombreHoja = "Tablero " + tableroModel.numero.get() + " - " + tableroModel.nombreDispositivo.get();
			Sheet sheet = workbook.getSheet(nombreHoja);
			// There is one sheet per board, named from its number and device name. Renaming the
			// device therefore starts a new sheet.
			sheet = (sheet == null) ? workbook.createSheet(nombreHoja) : sheet;
			
			Row titleRow = sheet.getRow(0);
			titleRow = (titleRow == null) ? sheet.createRow(0) : titleRow;

			int celdaTitulo = (nroTurno - 1) * COLUMNAS_POR_TABLERO;
			Cell titleCell = titleRow.getCell(celdaTitulo);
			titleCell = (titleCell == null) ? titleRow.createCell(celdaTitulo) : titleCell;
			titleCell.setCellValue("Turno " + nroTurno);

			Row titleColumnsRow = sheet.getRow(1);
			titleColumnsRow = (titleColumnsRow == null) ? sheet.createRow(1) : titleColumnsRow;

			String[] titulos = { "Hora Inicio", "Hora Fin", "Objetivo", "Produccion", "Productividad" };

			for (int i = 0; i < titulos.length; i++) {
				int celdaTituloColumna = celdaTitulo + i;
				Cell cell = titleColumnsRow.getCell(celdaTituloColumna);
				cell = (cell == null) ? titleColumnsRow.createCell(celdaTituloColumna) : cell;
				cell.setCellValue(titulos[i]);
			}

			// Data starts on row index 2, below the shift title and the column headings.
			int indice = 2;

			Iterator<ProduccionRecord> iter = registro.iterator();
			DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm");
			ProduccionRecord record = null;
			Row dataColumnRow;
			// This runs once per record plus one extra pass. When the iterator is exhausted,
			// `record` becomes null, the shift totals row is written, and the loop stops.
			do {
				if (iter.hasNext()) {
					record = iter.next();
				} else {
					record = null;
				}

				dataColumnRow = sheet.getRow(indice);
				dataColumnRow = (dataColumnRow == null) ? sheet.createRow(indice) : dataColumnRow;

				String[] datos;
				if (record == null) {
					datos = new String[] { "Produccion Turno", null, objetivoTurno.toString(),
							produccionTurno.toString(), null };
				} else {
					// The productivity slot is left null, so the loop skips it. The formula cell
					// is built separately below.
					datos = new String[] { record.inicio.format(timeFormat), record.fin.format(timeFormat),
							record.objetivo.toString(), record.produccion.toString(), null };
				}

				for (int i = 0; i < datos.length; i++) {
					int celdaTituloColumna = celdaTitulo + i;
					Cell cell = dataColumnRow.getCell(celdaTituloColumna);
					// Old cells are removed before the value is written, so a null entry leaves
					// the column empty instead of stale.
					if (cell != null) { dataColumnRow.removeCell(cell); }
					
					if (datos[i] == null) {
						continue;
					}
					else {
						cell = dataColumnRow.createCell(celdaTituloColumna); 
					}

					if (i <= 1) {
						cell.setCellValue(datos[i]);
					} else {
						// Objective and production go back to numbers so that the spreadsheet
						// formula can divide them.
						cell.setCellValue(Integer.parseInt(datos[i]));
					}
				}

				String formula;
				
				// Column +3 is production and column +2 is objective. The Excel row is one-based.
				// For shift 1 on row index 2, this gives IF(C3=0,"",D3/C3), and an objective of 0
				// shows an empty cell.
				String numformula = CellReference.convertNumToColString(celdaTitulo +3) + (indice + 1);
				String denformula = CellReference.convertNumToColString(celdaTitulo +2) + (indice + 1);
				Cell celdaProductividad = dataColumnRow.getCell(celdaTitulo + 4);
				if (celdaProductividad != null) {dataColumnRow.removeCell(celdaProductividad); }
				celdaProductividad = dataColumnRow.createCell(celdaTitulo + 4);
				celdaProductividad.setCellType(CellType.FORMULA);
				formula = "IF("+ denformula + "=0,\"\"," + numformula + "/" + denformula + ")";
				celdaProductividad.setCellFormula(formula);
				celdaProductividad.setCellStyle(percentageStyle);
					

				indice = indice + 1;
			} while (record != null);

			// Rows below the totals row that exist from an earlier, longer save are blanked in
			// this shift's five columns. Blanking stops at the first missing row.
			dataColumnRow = sheet.getRow(indice++);
			while (dataColumnRow != null) {
				for (int i = 0; i < COLUMNAS_POR_TABLERO - 1; i++) {
					int celdaTituloColumna = celdaTitulo + i;
					Cell cell = dataColumnRow.getCell(celdaTituloColumna);
					if (cell != null) {
						dataColumnRow.removeCell(cell);
					}
					cell = dataColumnRow.createCell(celdaTituloColumna);
				}
				dataColumnRow = sheet.getRow(indice++);
			}
			
			// Creo la hoja de totales
			String nombreHojaTotal = "Totales";
			Sheet sheetTotal = workbook.getSheet(nombreHojaTotal);
			sheetTotal = (sheetTotal == null) ? workbook.createSheet(nombreHojaTotal) : sheetTotal;

			// In the totals sheet, each board has a row and each shift has a seven-column block
			// starting at this column.
			int coltot = (nroTurno - 1) * COLUMNAS_POR_TABLERO_EN_TOTAL;
			
			// Titulo TURNO
			Row tituloTurnoRow = getFila(sheetTotal, 0);
		
			getCelda(coltot, tituloTurnoRow).setCellValue("Turno: " + nroTurno);
			
			// Cabeceras fila
			Row cabeceraTabla = getFila(sheetTotal, 1);
			getCelda(coltot, cabeceraTabla).setCellValue("Nro");
			getCelda(coltot +1, cabeceraTabla).setCellValue("Nombre");
			getCelda(coltot +2, cabeceraTabla).setCellValue("Hora Inicio");
			getCelda(coltot +3, cabeceraTabla).setCellValue("Hora Fin");
			getCelda(coltot +4, cabeceraTabla).setCellValue("Producion Tablero");
			getCelda(coltot +5, cabeceraTabla).setCellValue("Producion Horas");
			// Datos de la fila
			Row filaTablero = buscaFila(sheetTotal, tableroModel.numero.get(),2,coltot);
			getCelda(coltot, filaTablero).setCellValue(tableroModel.numero.get());
			getCelda(coltot +1, filaTablero).setCellValue(tableroModel.nombreDispositivo.get());
			getCelda(coltot +2, filaTablero).setCellValue(this.getHoraInicio());
			getCelda(coltot +3, filaTablero).setCellValue(this.getHoraFin());
			// Production from the board's shift counter and the sum of the hourly records are
			// written side by side so they can be compared.
			getCelda(coltot +4, filaTablero).setCellValue(this.produccionTurno.intValue());
			getCelda(coltot +5, filaTablero).setCellValue(this.getTotalPlanilla().intValue());
			

			try (FileOutputStream fileOut = new FileOutputStream(archivo.getAbsolutePath())) {
				workbook.write(fileOut);
				// The workbook is closed only after a successful write, and write errors are only
				// logged. An `IOException` from reading the existing file propagates to the
				// caller.
				workbook.close();
			} catch (IOException e) {
				logger.error("Error when trying to write Spread Sheet", e);
			}
		}
	}

	/**
	 * Searches downward from `init` and returns the first row whose cell in `col` is empty or
	 * equals `nroTablero`. If the search runs past the last existing row, it creates a row at the
	 * first missing index. For example, if rows 2 and 3 hold boards 1 and 2 and board 3 is
	 * requested, a new row 4 is created.
	 */
	private Row buscaFila(Sheet sheetTotal, int nroTablero, int init, int col) {
		Row fila = sheetTotal.getRow(init);
		while (fila!=null) {
			Cell celda = fila.getCell(col);
			if (celda==null) { return fila; } else {
				if (celda.getNumericCellValue() == nroTablero) {
					return fila;
				} else {
					init = init +1;
					fila = sheetTotal.getRow(init);
				}
				
			}
			
			
		}
		
		// no encontro nada tengo que crear
		fila = sheetTotal.createRow(init);
		return fila;
	}

	/**
	 * Sums the production of every record, including the recess record.
	 */
	private Integer getTotalPlanilla() {
		Iterator<ProduccionRecord> iter = registro.iterator();
		int ret = 0;
		while (iter.hasNext()) {
			ret = ret + iter.next().produccion;
		}
		return ret;
	}

	/**
	 * Walks to the last record and formats its end time as HH:mm. A null record or time gives an
	 * empty string.
	 */
	private String getHoraFin() {
		Iterator<ProduccionRecord> iter = registro.iterator();
		ProduccionRecord returnVal = registro.get(0);
		while(iter.hasNext()) {returnVal = iter.next(); }
		return returnVal!= null && returnVal.fin !=null ?	returnVal.fin.format(DateTimeFormatter.ofPattern("HH:mm")) : "";
	}

	/**
	 * Uses the first record's start as the shift start, formatted as HH:mm.
	 */
	private String getHoraInicio() {
		ProduccionRecord prod= registro.get(0);
		return prod!= null && prod.inicio !=null ?	prod.inicio.format(DateTimeFormatter.ofPattern("HH:mm")) : "";
	}

	/**
	 * Always returns a new empty cell. Any previous value and style at that position is discarded.
	 */
	private Cell getCelda(int columna, Row fila) {
		Cell celda = fila.getCell(columna);
		if (celda != null) {fila.removeCell(celda);	}
		celda = fila.createCell(columna);
		return celda;
	}

	/**
	 * Returns the existing row or creates it, so headers are rewritten in place on every save.
	 */
	private Row getFila(Sheet hoja, int indice) {
		Row fila = hoja.getRow(indice);
		fila = (fila == null) ? hoja.createRow(indice) : fila;
		return fila;
	}

	/**
	 * Returns the live list, which `newImage` mutates under the model lock.
	 */
	public List<ProduccionRecord> getRegistro() {
		return registro;
	}

	public void setSheetFolder(File directorioPlanillas) {
		this.directorioPlanillas = directorioPlanillas;
	}

	/**
	 * Read on every event that would save, so it must be set before the first snapshot arrives.
	 */
	public void setAutomaticSave(ObservableBooleanValue automaticSave) {
		this.automaticSave = automaticSave;

	}

	/**
	 * Marks the model only while a shift is active. Inactive models are left unchanged.
	 */
	public void stop() {
		if (activo) {
			stopping = true;			
		}		
	
	}

	public Integer getObjetivoTurno() {	return  objetivoTurno;	}

	public Integer getProduccionTurno() { return produccionTurno; }
}
