/*
 * Wraps the ShapeData built from one molecule together with the ShapeGenerator that produced it;
 * comparators read the shape data and check the generator, and toByteArray gives the bytes that
 * ShapeGenerator.fromByteArray turns back into a Shape.
 */
package com.beldetia.descriptors.alignment.shape;

import beldetia.marvin.alignment.ShapeData;

import com.beldetia.descriptors.alignment.ShapeDescriptor;
import com.beldetia.descriptors.alignment.ShapeGeneratorException;

import java.io.IOException;

public class Shape implements ShapeDescriptor {

	private final ShapeData shapeData;
	private final ShapeGenerator generator;

	
	public Shape(ShapeData shapeData, ShapeGenerator generator) {
		super();
		this.shapeData = shapeData;
		this.generator = generator;
	}

	@Override
	public byte[] toByteArray() {
		try {
			return shapeData.toData();
		} catch (IOException e) {
			throw new ShapeGeneratorException(e);
		}
	}

	@Override
	public ShapeGenerator getDescriptorGenerator() {
		return generator;
	}

	@Override
	public ShapeData getShapeData() {
		return shapeData;
	}

	@Override
	public Object getGuardObject() {
		// The guard is the generator itself, so two shapes share a guard only when they share one
		// generator instance.
		return generator;
	}

}
