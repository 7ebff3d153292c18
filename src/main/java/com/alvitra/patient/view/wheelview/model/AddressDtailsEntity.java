/*
 * Plain holder for an address record and a province, city and area name tree, with public fields
 * and no logic.
 */
package com.alvitra.patient.view.wheelview.model;

import java.util.List;

public class AddressDtailsEntity {
    public int SellerId;
    public Data ProvinceItems;
    public int OrderId;
    public String Address;
    public String Mobile;
    public String Province;
    public String RecipientName;
    public String ZipCode;
    public String City;
    public String Area;

    public class Data {
        public List<ProvinceEntity> Province;
    }

    public class ProvinceEntity {
        public String Name;
        public List<CityEntity> City;

        /**
         * Element type listed by CityWheelAdapter; each city holds its own area list.
         */
        public class CityEntity {
            public String Name;
            public List<AreaEntity> Area;
        }

        public class AreaEntity {
            public String Name;
        }
    }
}
