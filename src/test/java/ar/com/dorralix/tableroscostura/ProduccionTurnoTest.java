/*
 * Checks how a board's shift 1 records (turnos[0]) and the daily spreadsheet follow from the
 * board's register images. All tests share one Programa and one Linea serving board 1. Before each
 * test, the model tree is cleared and the spreadsheet folder is set to a fresh temporary
 * directory. The first test goes end to end through the serial line, while the others feed images
 * straight into newImage with alimentar. The .xls files are then read with Apache POI, retrying
 * while they are written on another thread.
 */
package ar.com.dorralix.tableroscostura;

import static ar.com.dorralix.tableroscostura.Programa.boton;
import static ar.com.dorralix.tableroscostura.Programa.esperar;
import static ar.com.dorralix.tableroscostura.Programa.hacer;
import static ar.com.dorralix.tableroscostura.Programa.llamar;
import static ar.com.dorralix.tableroscostura.model.TableroModel.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import ar.com.dorralix.tableroscostura.model.ProduccionTurnoModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shift records built from the boards' events, and the spreadsheets.
 */
class ProduccionTurnoTest {

	static Programa programa;
	static Linea linea;

	@TempDir
	Path carpeta;

	@BeforeAll
	static void conectar() throws Exception {
		programa = new Programa();
		linea = new Linea(1);
		// Linea starts first so that conectar, which waits for the port to be listed and selected,
		// finds the script already on it.
		programa.conectar();
	}

	@AfterAll
	static void detener() throws Exception {
		linea.close();
	}

	@BeforeEach
	void limpiar() throws Exception {
		hacer(() -> {
			// Clearing the tree means tablero's "last board in the root list" is always the board
			// it has just made.
			programa.control().getRoot().borrarTodo();
			programa.control().setSheetFolder(carpeta.toString());
		});
	}

	private void guardadoAutomatico(boolean activo) throws Exception {
		hacer(() -> ((CheckBox) programa.nodo("automaticSave")).setSelected(activo));
	}

	private TableroModel tablero(String nombre, int numero) throws Exception {
		return llamar(() -> {
			programa.control().getRoot().nuevoTablero(nombre, numero);
			return programa.control().getRoot().getTableros().get(programa.control().getRoot().getTableros().size() - 1);
		});
	}

	private static int[] imagen(int... registroValor) {
		// Every register not named in the pairs stays 0; for example, imagen(rTurnoAct, 1, rTime,
		// 0x0800) sets just two slots. Pairs are read as register, value, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		int[] imagen = new int[TableroModel.IMAGE_SIZE];
		for (int i = 0; i < registroValor.length; i += 2)
			imagen[registroValor[i]] = registroValor[i + 1];
		return imagen;
	}

	/**
	 * Hands the images to shift 1 of the board one after the other, as the poller does.
	 */
	private static void alimentar(TableroModel tab, int[]... imagenes) {
		// The first image is compared with an all-zero previous image; after that, each image
		// becomes the previous one for the next call.
		int[] anterior = new int[TableroModel.IMAGE_SIZE];
		for (int i = 0; i < imagenes.length; i++) {
			tab.turnos[0].newImage(anterior, i, imagenes[i], i + 1);
			anterior = imagenes[i];
		}
	}

	private static String registros(TableroModel tab) {
		return tab.turnos[0].getRegistro().stream()
				.map(r -> r.inicio + "-" + r.fin + " " + r.objetivo + "/" + r.produccion).collect(Collectors.joining(", "));
	}

	/**
	 * Reads the workbook until the check passes: the program writes it on another thread.
	 */
	private static <T> T leer(Path archivo, Function<HSSFWorkbook, T> lectura, T esperado) throws Exception {
		long fin = System.currentTimeMillis() + 15000;
		T leido = null;
		while (System.currentTimeMillis() < fin) {
			if (Files.exists(archivo)) {
				// A file still being written may fail to open or parse; the exception is swallowed
				// and the read retried 100 ms later until the 15 second limit.
				try (HSSFWorkbook libro = new HSSFWorkbook(new FileInputStream(archivo.toFile()))) {
					leido = lectura.apply(libro);
					if (esperado.equals(leido))
						return leido;
				} catch (Exception escribiendose) {
				}
			}
			Thread.sleep(100);
		}
		// The failure message carries the last value read, so a mismatch shows what the sheet
		// held.
		return fail("planilla " + archivo + ": " + leido);
	}

	private static String fila(Sheet hoja, int fila, int desde, int hasta) {
		Row row = hoja.getRow(fila);
		StringBuilder sb = new StringBuilder();
		for (int c = desde; c < hasta; c++) {
			Cell cell = row == null ? null : row.getCell(c);
			// Missing or blank cells become "_", numbers are cut to int, formulas give their text
			// without "=", and anything else is read as a string; each cell ends with ";".
			sb.append(cell == null || cell.getCellType() == CellType.BLANK ? "_"
					: cell.getCellType() == CellType.NUMERIC ? Integer.toString((int) cell.getNumericCellValue())
					: cell.getCellType() == CellType.FORMULA ? cell.getCellFormula() : cell.getStringCellValue()).append(';');
		}
		return sb.toString();
	}

	private Path planillaDelDia() {
		LocalDate hoy = LocalDate.now();
		// Today's date, zero-padded: PRODUCCION-yyyy-MM-dd.xls in the temporary folder.
		return carpeta.resolve(String.format("PRODUCCION-%d-%02d-%02d.xls", hoy.getYear(), hoy.getMonthValue(), hoy.getDayOfMonth()));
	}

	@Test
	void eventosDelTableroArmanElRegistroYLaPlanillaDelDia() throws Exception {
		guardadoAutomatico(true);
		TableroModel uno = tablero("uno", 1);
		hacer(() -> uno.setHabilitado(true));
		// The register writes below only count once the program reaches the board.
		esperar(() -> uno.estado.get() == Estado.ACCESIBLE);
		linea.set(1, rTime, 0x0800);
		linea.set(1, rTempObjHs, 60);
		// With rTime 0x0800, objective 60 and shift 1 active, the first record opens at 08:00.
		linea.set(1, rTurnoAct, 1);
		esperar(() -> uno.turnos[0].getRegistro().size() == 1);

		linea.set(1, rTime, 0x0900);
		linea.set(1, rTempObjetivoHsAnt, 60);
		linea.set(1, rProduccionHsAnt, 50);
		linea.set(1, rObjetivoHs, 70);
		linea.set(1, rProduccionTurno, 50);
		linea.set(1, rObjetivoAcuTurno, 60);
		// rDatoListo 2 closes the hour. The program answers by writing rDatoListo back to 0, which
		// escritura waits for. The assertion below shows 08:00-09:00 closed with
		// rTempObjetivoHsAnt 60 and rProduccionHsAnt 50, and a new 09:00 record opened with
		// rObjetivoHs 70 and production 0.
		linea.set(1, rDatoListo, 2);
		linea.escritura(1, rDatoListo, 0);
		esperar(() -> uno.turnos[0].getRegistro().size() == 2);
		assertEquals("08:00-09:00 60/50, 09:00-09:00 70/0", registros(uno));

		// The board sheet's row index 2 holds the closed hour plus the formula D3/C3. Row index 4
		// holds the shift totals 60/50 from rObjetivoAcuTurno and rProduccionTurno. The "Totales"
		// sheet's row index 2 starts with board number 1 and name "uno".
		leer(planillaDelDia(), libro -> fila(libro.getSheet("Tablero 1 - uno"), 2, 0, 5) + fila(libro.getSheet("Tablero 1 - uno"), 4, 0, 4)
				+ fila(libro.getSheet("Totales"), 2, 0, 6),
				"08:00;09:00;60;50;IF(C3=0,\"\",D3/C3);Produccion Turno;_;60;50;1;uno;08:00;09:00;50;50;");

		programa.seleccionar(uno);
		hacer(boton(programa.turno(1), "Ver produccion")::fire);
		Window ventana = llamar(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene().getRoot() instanceof TableView).findFirst().orElseThrow());
		TableView<?> tabla = (TableView<?>) ventana.getScene().getRoot();
		// Column 4 of the first row shows production over objective as a percentage: 50 * 100 / 60
		// = 83.33%.
		assertEquals(String.format("%.02f", 50 * 100.0 / 60) + "%", llamar(() -> tabla.getColumns().get(4).getCellData(0)));
		hacer(ventana::hide);

		// Guardado automatico off: the next event writes no spreadsheet
		guardadoAutomatico(false);
		// With the file deleted, any new write would recreate it. The one second sleep gives the
		// writing thread time to act before checking that it stayed absent.
		Files.delete(planillaDelDia());
		linea.set(1, rTime, 0x1000);
		linea.set(1, rDatoListo, 2);
		linea.escritura(1, rDatoListo, 0);
		esperar(() -> uno.turnos[0].getRegistro().size() == 3);
		Thread.sleep(1000);
		assertFalse(Files.exists(planillaDelDia()));
	}

	@Test
	void guardarTurnoDeTodosLosTableros() throws Exception {
		guardadoAutomatico(false);
		TableroModel siete = tablero("siete", 7);
		// The 07:00 image opens a record with objective 40. The 08:00 image closes it as 40/30 and
		// sets shift totals 40/30.
		alimentar(siete, imagen(rTurnoAct, 1, rTime, 0x0700, rTempObjHs, 40),
				imagen(rTurnoAct, 1, rTime, 0x0800, rTempObjetivoHsAnt, 40, rProduccionHsAnt, 30, rObjetivoHs, 45,
						rProduccionTurno, 30, rObjetivoAcuTurno, 40, rDatoListo, 2));
		Path archivo = carpeta.resolve("turno1.xls");
		// what Guardar turno 1 does with the file chosen
		programa.control().guardarProduccionTurno(archivo.toString(), 1);

		leer(archivo, libro -> {
			Sheet hoja = libro.getSheet("Produccion Turno 1");
			// Row index 0 is the board title, row index 1 the column headers, row index 2 the one
			// record and row index 4 the shift totals.
			return fila(hoja, 0, 0, 1) + fila(hoja, 1, 0, 5) + fila(hoja, 2, 0, 5) + fila(hoja, 4, 0, 4);
		}, "Tablero 7;Hora Inicio;Hora Fin;Objetivo;Produccion;Productividad;07:00;08:00;40;30;IF(C3=0,\"\",D3/C3);"
				+ "Produccion Turno;_;40;30;");
	}

	@Test
	void cadaEventoCierraOAbreRegistros() throws Exception {
		guardadoAutomatico(false);
		TableroModel tres = tablero("tres", 3);
		// Every image carries the same shift 1 times: start 07:55, break 10:00 to 10:15, end
		// 12:00; con appends each image's own pairs to this base.
		int[] base = { rTurnoAct, 1, rIniT1, 0x0755, rIniRecT1, 0x1000, rFinRecT1, 0x1015, rFinT1, 0x1200 };
		Function<int[], int[]> con = extra -> {
			int[] pares = new int[base.length + extra.length];
			System.arraycopy(base, 0, pares, 0, base.length);
			System.arraycopy(extra, 0, pares, base.length, extra.length);
			return imagen(pares);
		};
		// The expected result, checked below: rDatoListo 1 at 08:00 opens a record from the start
		// time 07:55. Images without rDatoListo add nothing. The value 2 at 09:02 closes
		// 07:55-09:00 as 10/8. The value 3 at 10:00 closes 09:00-10:00 as 12/11. The value 4 at
		// 10:15 opens the post-break record. The value 5 at 12:00 closes 10:15-12:00 as 20/18 and
		// sets the shift's 42/37.
		alimentar(tres,
				con.apply(new int[] { rTime, 0x0800, rDatoListo, 1 }),
				con.apply(new int[] { rTime, 0x0830, rTempObjHs, 10, rProduccionHs, 5 }),
				con.apply(new int[] { rTime, 0x0902, rTempObjetivoHsAnt, 10, rProduccionHsAnt, 8, rObjetivoHs, 12, rProduccionHs, 1, rDatoListo, 2 }),
				con.apply(new int[] { rTime, 0x0930 }),
				con.apply(new int[] { rTime, 0x1000, rTempObjetivoHsAnt, 12, rProduccionHsAnt, 11, rDatoListo, 3 }),
				con.apply(new int[] { rTime, 0x1005 }),
				con.apply(new int[] { rTime, 0x1015, rDatoListo, 4 }),
				con.apply(new int[] { rTime, 0x1130 }),
				con.apply(new int[] { rTime, 0x1200, rTempObjetivoHsAnt, 20, rProduccionHsAnt, 18, rProduccionTurnoAnt, 37, rObjAcuTurnoAnt, 42, rDatoListo, 5 }));
		assertEquals("07:55-09:00 10/8, 09:00-10:00 12/11, 10:15-12:00 20/18", registros(tres));
		ProduccionTurnoModel turno = tres.turnos[0].produccion;
		assertEquals("42/37", turno.getObjetivoTurno() + "/" + turno.getProduccionTurno());
	}

	@Test
	void otroTurnoCierraElTurnoYVolverloEmpiezaDeNuevo() throws Exception {
		guardadoAutomatico(false);
		TableroModel cinco = tablero("cinco", 5);
		int[] inicio = imagen(rTurnoAct, 1, rTime, 0x0800);
		int[] hora = imagen(rTurnoAct, 1, rTime, 0x0900, rDatoListo, 2);
		int[] otro = imagen(rTurnoAct, 2, rTime, 0x0905);
		int[] otraHora = imagen(rTurnoAct, 2, rTime, 0x1000, rDatoListo, 2);
		alimentar(cinco, inicio, hora, otro, otraHora);
		// Shift 1's records are 08:00-09:00 and the open 09:00 one; the images with rTurnoAct 2
		// leave them at two.
		assertEquals(2, cinco.turnos[0].getRegistro().size());
		alimentar(cinco, imagen(rTurnoAct, 1, rTime, 0x1100));
		// Going back to shift 1 drops the earlier records and starts a single open 11:00 record.
		assertEquals("11:00-11:00 0/0", registros(cinco));
	}

	@Test
	void guardarDeNuevoReescribeElBloqueDelTurno() throws Exception {
		guardadoAutomatico(true);
		TableroModel seis = tablero("seis", 6);
		alimentar(seis, imagen(rTurnoAct, 1, rTime, 0x0800), imagen(rTurnoAct, 1, rTime, 0x0900, rDatoListo, 2),
				imagen(rTurnoAct, 1, rTime, 0x0930), imagen(rTurnoAct, 1, rTime, 0x1000, rDatoListo, 2));
		// Column A of the board sheet's row indexes 2 to 5, plus the "Totales" sheet's row index
		// 3.
		Function<HSSFWorkbook, String> bloque = libro -> fila(libro.getSheet("Tablero 6 - seis"), 2, 0, 1)
				+ fila(libro.getSheet("Tablero 6 - seis"), 3, 0, 1) + fila(libro.getSheet("Tablero 6 - seis"), 4, 0, 1)
				+ fila(libro.getSheet("Tablero 6 - seis"), 5, 0, 1) + fila(libro.getSheet("Totales"), 3, 0, 1);
		// Three record starts fill rows 2 to 4, so the totals row lands at row index 5.
		leer(planillaDelDia(), bloque, "08:00;09:00;10:00;Produccion Turno;_;");

		// the shift starts again shorter: the same block is rewritten and the rows left are cleared
		alimentar(seis, imagen(rTurnoAct, 0, rTime, 0x1100), imagen(rTurnoAct, 1, rTime, 0x1200),
				imagen(rTurnoAct, 1, rTime, 0x1300, rDatoListo, 2));
		leer(planillaDelDia(), bloque, "12:00;13:00;Produccion Turno;_;_;");
	}
}
