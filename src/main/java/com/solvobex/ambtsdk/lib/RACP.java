package com.solvobex.ambtsdk.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The Glucose Service's Record Access Control Point. A request is an op code, an operator and,
 * when a filter type is set, the filter type and a little-endian uint16 value. The replies read
 * are op code 5 (the record count in value1) and op code 6 (the request's op code in value1 and
 * the response code in value2).
 */
class RACP {
    private byte mOpCode;
    private byte mOperator;
    private byte mOperandType;
    private int mValue1;
    private int mValue2;

    RACP() {
    }

    RACP(byte[] data) {
        if (data == null || data.length != 4) {
            throw new IllegalArgumentException((data == null) ? "Null input" : "Wrong byte count");
        }
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        mOpCode = bb.get();
        mOperator = bb.get();
        if (mOpCode == 5) {
            mValue1 = bb.getShort() & 0xFFFF;
        } else if (mOpCode == 6) {
            mValue1 = bb.get() & 0xFF;
            mValue2 = bb.get() & 0xFF;
        } else {
            throw new IllegalArgumentException("Unknown op code: " + mOpCode);
        }
    }

    byte[] toBytes() {
        ByteBuffer bb = ByteBuffer.allocate(mOperandType != 0 ? 5 : 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(mOpCode);
        bb.put(mOperator);
        if (mOperandType != 0) {
            bb.put(mOperandType);
            bb.putShort((short) mValue1);
        }
        return bb.array();
    }

    byte getOpCode() {
        return mOpCode;
    }

    void setOpCode(byte opCode) {
        mOpCode = opCode;
    }

    void setOperator(byte operator) {
        mOperator = operator;
    }

    void setOperandType(byte operandType) {
        mOperandType = operandType;
    }

    int getValue1() {
        return mValue1;
    }

    void setValue1(int value1) {
        mValue1 = value1;
    }

    int getValue2() {
        return mValue2;
    }
}
