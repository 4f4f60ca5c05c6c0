package beldetia.formats.documents.jchemoffice;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract office writer implementation.
 *
 */
abstract class MoleculeWriterBase extends DocumentWriterBase
{
	protected MoleculeWriterBase(String filePath) throws IOException
	{
		super(filePath);
	}
	
	protected MoleculeWriterBase(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		super(inputStream,outputStream);	
	}
	
	protected MoleculeWriterBase(OutputStream outputStream) throws IOException
	{
		super(outputStream);
	}	
	
	@Override
	public void addStructure(IMoleculeData moleculeData, Location location) throws IOException
	{
		// The array is created as MoleculeData[], so a different IMoleculeData implementation
		// would raise ArrayStoreException here.
		IMoleculeData[] moleculeDatas = new MoleculeData[1];
		moleculeDatas[0] = moleculeData;

		addStructures(moleculeDatas, location, 1);
	}

	@Override
	public void addStructures(IMoleculeData[] moleculeDatas, Location location, int structurePerPage) throws IOException
	{
		int structCount = moleculeDatas.length;

		// An empty array adds nothing, not even a section.
		if(structCount <= 0)
		{
			return;
		}

        Location currentLocation = location;

        // Zero or negative page sizes fall back to one structure per page.
        if (structurePerPage <= 0)
        {
            structurePerPage = 1;
        }

        if (structurePerPage == 1)
        {
            // In single mode each molecule gets its own structure table, a Name/Value property
            // table placed at the location returned below it, and then a new section.
            for (int currStruct = 0; currStruct < structCount; currStruct++)
            {
                ITableModel tableModel = createTableModel(new IMoleculeData[] { moleculeDatas[currStruct] }, currentLocation, false);
                currentLocation = addTable(tableModel);

                // add new table below the sample
                tableModel = createTableModelForProperties(moleculeDatas[currStruct].getMolecule().properties(), currentLocation);
                // getMolecule may parse the stored string here and can throw MolFormatException.
                currentLocation = addTable(tableModel);

                // create a new section for every molecule
                AddNewSection();
            }
        }
        else
        {
            // For example 7 structures at 3 per page give frames 2 and remainder 1: indexes 0-2
            // and 3-5 as full tables, then 6 alone.
            int frames = structCount / structurePerPage;
            int remainder = structCount % structurePerPage;
            int shift = (structurePerPage - 1);

            int i;

            for (i = 0; i < frames; i++)
            {
                int start = (i * structurePerPage);
                // end is inclusive, so shift is one less than the page size.
                int end = start + shift;

                ITableModel tableModel = createTableModel(moleculeDatas, start, end, currentLocation, true);
                currentLocation = addTable(tableModel);

                // create a new section when the per page limit is reached
                AddNewSection();
            }

            if (remainder > 0)
            {
                ITableModel tableModel = createTableModel(moleculeDatas, (i * structurePerPage), ((i * structurePerPage) + remainder - 1), currentLocation, true);

                // The next location is not needed after the last table, so it is dropped.
                addTable(tableModel);

                // create a new section for the remaining structures
                AddNewSection();
            }
        }
	}
	
	/**
	 * Adds all the given molecule datas to the current document.
	 *
	 * @param   moleculeDatas   array of molecule datas that to be written out
	 * @param   location   location of the first molecule
	 * */
	@Override
	public void addStructures(IMoleculeData[] moleculeDatas, Location location) throws IOException
	{
		addStructures(moleculeDatas,location, 1);
	}

	@Override
	public void load(String filePath, int structuresPerPage) throws MolFormatException, IOException
	{
		// The stream is not closed here; closing is left to the MolImporter used in the overloaded
		// load.
		InputStream reader = new FileInputStream(new File(filePath));
		load(reader, structuresPerPage);
	}

	@Override
	public void load(InputStream stream, int structuresPerPage) throws MolFormatException, IOException
	{
		MolImporter molImporter = null;

		try
		{
			molImporter = new MolImporter(stream);
			MoleculeIterator moleculeIterator = molImporter.getMoleculeIterator();

			ArrayList<IMoleculeData> moleculeDataList = new ArrayList<IMoleculeData>();

			while (moleculeIterator.hasNext())
			{
				Molecule molecule = moleculeIterator.next();
				moleculeDataList.add(new MoleculeData(molecule));
			}

			IMoleculeData[] moleculeDatas = moleculeDataList.toArray(new MoleculeData[moleculeDataList.size()]);
			// Loading always starts from a default Location rather than any existing content
			// position.
			addStructures(moleculeDatas, new Location(), structuresPerPage);
		}
		finally
		{
			if (molImporter != null)
				molImporter.close();
		}
	}

	/**
	 * Create the two column table that displays all the molecule property keys
	 * and values. Anchor the table to the location.
	 */
	protected ITableModel createTableModelForProperties(MPropertyContainer moleculeProperties, Location location)
	{
		int moleculePropertiesCount = moleculeProperties.getPropList().size();

		// One header row plus one row per property, with two columns for name and value.
		ITableModel tableModel = createTableModel(moleculePropertiesCount + 1, 2);
		tableModel.getSettings().setLocation(location);

		// Set header of first column
		ITableCell headerCell = tableModel.getItem(0, 0);
		headerCell.getData().Assign("Name");
		headerCell.getFormat().Assign(DefinedCellFormats.Header);

		// Set header of second column
		headerCell = tableModel.getItem(0, 1);
		headerCell.getData().Assign("Value");
		headerCell.getFormat().Assign(DefinedCellFormats.Header);

		String[] moleculePropertyKeys = moleculeProperties.getKeys();
		int rowIndex = 1;

		// Set all the properties to the table
		for (String key : moleculePropertyKeys)
		{
			ITableCell keyCell = tableModel.getItem(rowIndex, 0);
			ITableCell valueCell = tableModel.getItem(rowIndex, 1);
			// Odd rows take Row1 and even rows take Row2, giving alternating shading after the
			// header in row 0.
			ICellFormat rowFormat = (rowIndex % 2 == 1) ? DefinedCellFormats.Row1 : DefinedCellFormats.Row2;
			keyCell.getData().Assign(key);

			keyCell.getFormat().Assign(rowFormat);

			valueCell.getData().Assign(MPropHandler.convertToString(moleculeProperties, key));
			valueCell.getFormat().Assign(rowFormat);

			rowIndex++;
		}

		return tableModel;
	}
	
	/**
	 * Creates a table model from the molecule datas between the start and end indexes (both inclusive).
	 */
	protected ITableModel createTableModel(IMoleculeData[] moleculeDatas, int start, int end, Location location, boolean isWithProperties) throws MolFormatException
	{
		// Both indexes are inclusive, so start equal to end yields a single element.
		IMoleculeData[] moleculeDatasSubset = new IMoleculeData[end - start + 1];

		for (int i = start; i <= end; i++)
		{
			moleculeDatasSubset[i - start] = moleculeDatas[i];
		}

		return createTableModel(moleculeDatasSubset, location, isWithProperties);
	}

	protected abstract void AddNewSection() throws IOException;


	protected ITableModel createTableModel(IMoleculeData[] moleculeDatas, Location location, boolean isWithProperties) throws MolFormatException
	{
		// Collect all the headers
		List<String> moleculeProperties = new ArrayList<String>();
		// The set removes duplicate keys while the list keeps first-seen order, so the columns
		// follow the order in which the molecules reveal their keys.
		Set<String> uniqueMoleculeProperties = new HashSet<String>();

		if (isWithProperties)
		{
			uniqueMoleculeProperties.add("Structure");
			moleculeProperties.add("Structure");

			for (IMoleculeData moleculeData : moleculeDatas)
			{
				String[] currentPropertyKeys = moleculeData.getMolecule().properties().getKeys();

				for (String currentProperty : currentPropertyKeys)
				{
					if (uniqueMoleculeProperties.add(currentProperty))
					{
						moleculeProperties.add(currentProperty);
					}
				}
			}
		}

		// Count the number of rows
		int maxRowCount = isWithProperties ? moleculeDatas.length + 1 : moleculeDatas.length;
		// Without properties the table is a single column of structures with no header row.
		int maxColumnCount = isWithProperties ? moleculeProperties.size() : 1;

		// Create an empty ITableModel
		ITableModel tableModel = createTableModel(maxRowCount, maxColumnCount);
		tableModel.getSettings().setLocation(location);

		int rowCounter = 0; // Initialize the first row counter

		if (isWithProperties)
		{
			// Fill up the header cells
			for (int headerIndex = 0; headerIndex < moleculeProperties.size(); headerIndex++)
			{
				ITableCell cell = tableModel.getItem(rowCounter, headerIndex);
				cell.getData().Assign(moleculeProperties.get(headerIndex));
				cell.getFormat().Assign(DefinedCellFormats.Header);
			}

			rowCounter++;
		}

		// Fill up the table
		for (IMoleculeData moleculeData : moleculeDatas)
		{
			// Fill up the first column with the molecule structure.
			tableModel.getItem(rowCounter, 0).getData().Assign(moleculeData);

			if (isWithProperties)
			{
				MPropertyContainer molProps = moleculeData.getMolecule().properties();
				List<String> propKeys = Arrays.asList(molProps.getKeys());

				// Fill up the other columns with the molecule properties.
				for (int colIndex = 1; colIndex < maxColumnCount; colIndex++)
				{
					ITableCell cell = tableModel.getItem(rowCounter, colIndex);
					ICellFormat rowFormat = (rowCounter % 2 == 1) ? DefinedCellFormats.Row1 : DefinedCellFormats.Row2;
					cell.getFormat().Assign(rowFormat);

					String key = moleculeProperties.get(colIndex); // the first column always holds the structure images
					// Values are placed by matching the header key, so a molecule without that
					// property leaves the cell empty.
					if (propKeys.contains(key))
					{
						String property = MPropHandler.convertToString(molProps, key);
						cell.getData().Assign(property);
					}
				}
			}

			rowCounter++;
		}

		return tableModel;
	}

	@Override
	public Location addTable(ITableModel table) throws IOException
	{
		ITableAdapter tableAdapter = CreateTableAdapter(table);

		tableAdapter.adapt();
		// The adapter decides where the following table starts, for example on the next slide.
		return tableAdapter.getNextLocation();
	}

	protected abstract ITableAdapter CreateTableAdapter(ITableModel tableModel) throws IOException;
}
