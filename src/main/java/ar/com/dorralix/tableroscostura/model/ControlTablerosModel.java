package ar.com.dorralix.tableroscostura.model;

import ar.com.dorralix.tableroscostura.service.DeviceAccessService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ControlTablerosModel
{
	@Autowired
	private DeviceAccessService poller;

	@Autowired
	private ExecutorService executor;

	public final ObjectProperty<Object> selectedItem = new SimpleObjectProperty<Object>();

	/**
	 * Starts as the JVM working directory; use setSheetFolder so the root group also receives the
	 * new folder.
	 */
	public final StringProperty directorio = new SimpleStringProperty(System.getProperty("user.dir"));

	/**
	 * Handed to the root group as the property object itself, not as its current value.
	 */
	public final BooleanProperty automaticSave = new SimpleBooleanProperty(false);

	private GrupoTablerosModel grupoTableros;

	/**
	 * Runs after field injection, because poller and executor are still null while the constructor
	 * runs.
	 */
	@PostConstruct
	private void init()
	{
		this.grupoTableros = new GrupoTablerosModel("todos", null, poller, executor, new File(directorio.get()), automaticSave);
		this.grupoTableros.setAutomaticSave(automaticSave);
	}

	public ControlTablerosModel()
	{

	}

	public GrupoTablerosModel getRoot()
	{
		return grupoTableros;
	}

	public void limpiarRoot()
	{
		grupoTableros.borrarTodo();
	}

	/**
	 * Depth-first search over the group tree with an explicit stack: it pops a group and returns
	 * true as soon as one of that group's direct tableros has this number, otherwise it pushes the
	 * group's subgroups. It returns false once every group has been visited; numero must not be
	 * null, since equals is called on it.
	 */
	public Boolean contineTableroNumero(Integer numero)
	{
		Stack<Object> expand = new Stack<>();
		expand.add(grupoTableros);
		while (!expand.isEmpty())
		{
			GrupoTablerosModel next = (GrupoTablerosModel) expand.pop();
			if (next.getTableros().stream().anyMatch(t -> numero.equals(t.numero.get())))
				return true;
			else
				expand.addAll(next.getGrupos());
		}
		return false;
	}

	/**
	 * Writes one sheet for shift i, which is 1-based and indexes turnos[i - 1]. Each tablero gets
	 * a block of six columns starting at j * 6, the last left empty: row 0 holds its title, row 1
	 * the headings, rows 2 onward its records, then a totals row. Rows are shared by all blocks,
	 * hence getRow before createRow; an existing file with this name is overwritten.
	 */
	public void guardarProduccionTurno(String filename, int i) throws EncryptedDocumentException, InvalidFormatException, IOException
	{
		try (HSSFWorkbook wb = new HSSFWorkbook();)
		{
			HSSFSheet sheet = wb.createSheet("Produccion Turno " + i);
			DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm");
			ObservableList<TableroModel> tablerosList = getRoot().getTablerosRecursive();

			final CellStyle percentageStyle = wb.createCellStyle();
			percentageStyle.setDataFormat(wb.createDataFormat().getFormat("0.00%"));
			int tablewidth = 6;
			for (int j = 0; j < tablerosList.size(); j++)
			{
				TableroModel tab = tablerosList.get(j);
				HSSFRow titleRow = Optional.ofNullable(sheet.getRow(0)).orElseGet(() -> sheet.createRow(0));
				titleRow.createCell(j * tablewidth).setCellValue("Tablero " + tab.numero.get());
				HSSFRow columnHeadRow = Optional.ofNullable(sheet.getRow(1)).orElseGet(() -> sheet.createRow(1));
				columnHeadRow.createCell(j * tablewidth).setCellValue("Hora Inicio");
				columnHeadRow.createCell(j * tablewidth + 1).setCellValue("Hora Fin");
				columnHeadRow.createCell(j * tablewidth + 2).setCellValue("Objetivo");
				columnHeadRow.createCell(j * tablewidth + 3).setCellValue("Produccion");
				columnHeadRow.createCell(j * tablewidth + 4).setCellValue("Productividad");
				List<ProduccionTurnoModel.ProduccionRecord> prod = tab.turnos[i - 1].produccion.getRegistro();
				// the extra last row holds the shift totals
				for (int k = 0; k <= prod.size(); k++)
				{
					// When k == prod.size() there is no record: start and end are left blank, and
					// objetivo and produccion come from the shift totals instead.
					final ProduccionTurnoModel.ProduccionRecord prodk = k < prod.size() ? prod.get(k) : null;
					final int rowIndex = 2 + k;
					HSSFRow productionRow = Optional.ofNullable(sheet.getRow(rowIndex)).orElseGet(() -> sheet.createRow(rowIndex));
					if (k < prod.size())
					{
						productionRow.createCell(j * tablewidth).setCellValue(prodk.inicio.format(timeFormat));
						// A null fin is written as an empty string.
						productionRow.createCell(j * tablewidth + 1).setCellValue(Optional.ofNullable(prodk.fin).flatMap(x -> Optional.of(x.format(timeFormat))).orElse(""));
					}
					HSSFCell objetivo = productionRow.createCell(j * tablewidth + 2);
					objetivo.setCellType(CellType.NUMERIC);
					objetivo.setCellValue((k < prod.size() ? prodk.objetivo : tab.turnos[i - 1].produccion.getObjetivoTurno()).intValue());
					HSSFCell produccion = productionRow.createCell(j * tablewidth + 3);
					produccion.setCellType(CellType.NUMERIC);
					produccion.setCellValue((k < prod.size() ? prodk.produccion : tab.turnos[i - 1].produccion.getProduccionTurno()).intValue());
					// Builds A1 references for the formula: for j = 0, k = 0 the cells are in row
					// index 2, so produccion is D3, objetivo is C3 and the formula becomes
					// IF(C3=0,"",D3/C3), avoiding division by zero.
					String numformula = CellReference.convertNumToColString(produccion.getColumnIndex());
					numformula = numformula + (produccion.getRowIndex() + 1);
					String denformula = CellReference.convertNumToColString(objetivo.getColumnIndex());
					denformula = denformula + (objetivo.getRowIndex() + 1);
					HSSFCell productividad = productionRow.createCell(j * tablewidth + 4);
					productividad.setCellType(CellType.FORMULA);
					productividad.setCellFormula("IF(" + denformula + "=0,\"\"," + numformula + "/" + denformula + ")");
					productividad.setCellStyle(percentageStyle);
				}
				// The same row as the totals written in the last loop pass; the label is merged
				// over that row's start and end columns.
				int turnRow = prod.size() + 2;
				HSSFRow productionTurnoRow = Optional.ofNullable(sheet.getRow(turnRow)).orElseGet(() -> sheet.createRow(turnRow));
				HSSFCell produccionTurnoCell = productionTurnoRow.createCell(j * tablewidth);
				produccionTurnoCell.setCellValue("Produccion Turno");
				int rowT = produccionTurnoCell.getRowIndex();
				int colT = produccionTurnoCell.getColumnIndex();
				sheet.addMergedRegion(new CellRangeAddress(rowT, rowT, colT, colT + 1));

			}
			try (FileOutputStream fileOut = new FileOutputStream(filename);)
			{
				wb.write(fileOut);
			}
		}

	}

	/**
	 * @return the sheetFolder
	 */
	public String getSheetFolder()
	{
		return directorio.get();
	}

	/**
	 * @param directorioPlanillas the sheetFolder to set
	 */
	public void setSheetFolder(String directorioPlanillas)
	{
		// Updates the property and passes the folder on to the root group, keeping both in step.
		directorio.set(directorioPlanillas);
		getRoot().setSheetFolder(new File(directorioPlanillas));

	}

}
